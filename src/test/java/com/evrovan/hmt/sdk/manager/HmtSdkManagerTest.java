/*
 * Exercises the number SDK against the test number server started in setUp. The tests cover
 * keyword spam matching, user marks stored under normalised numbers, the local number library
 * update, net marks, and server hints and search. Each test gets an initialised SDK from
 * AppTestCase.sdk(). The base class then stops the server and clears the SDK singletons, so
 * keywords and marks do not carry over to the next test.
 */
package com.evrovan.hmt.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oppo.blacklist.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class HmtSdkManagerTest extends AppTestCase {

    private HmtSdkManager sdk;

    @Before
    public void setUp() throws Exception {
        // startServer points the SDK at the server's URL through a system property, so it has to
        // run before sdk() initialises the SDK.
        startServer();
        sdk = sdk();
    }

    @Test
    public void everyCallBeforeInitThrows() {
        // Clearing the singletons drops the instance that setUp initialised, so getInstance
        // returns one on which init was never called.
        resetSingletons();
        HmtSdkManager fresh = HmtSdkManager.getInstance();
        try {
            fresh.getAllKeyWord();
            fail();
        } catch (Exception e) {
            assertEquals("no initialize", e.getMessage());
        }
        try {
            fresh.checkNumberFromLocal("10086");
            fail();
        } catch (Exception e) {
            assertEquals("no initialize", e.getMessage());
        }
    }

    @Test
    public void keywordsAreKeptAndMarkTextAsSpam() throws Exception {
        sdk.addKeyWord("发票");
        sdk.addKeyWord("中奖");
        // The repeated add leaves a single entry: the list below holds two keywords, in the order
        // they were added.
        sdk.addKeyWord("中奖");
        assertEquals(Arrays.asList("发票", "中奖"), sdk.getAllKeyWord());

        // isSpam fills this list with the keywords it found in the text; only one of the two
        // stored keywords occurs here.
        ArrayList hits = new ArrayList();
        assertTrue(sdk.isSpam("恭喜您中奖了，请回电", hits));
        assertEquals(Collections.singletonList("中奖"), hits);
        assertFalse(sdk.isSpam("明天下午三点开会", new ArrayList()));

        sdk.deleteKeyWord("中奖");
        assertEquals(Arrays.asList("发票"), sdk.getAllKeyWord());
        assertFalse(sdk.isSpam("恭喜您中奖了", new ArrayList()));
    }

    @Test
    public void userMarkIsStoredUnderTheNormalisedNumber() throws Exception {
        // The mark is given with a country code, spaces and dashes and is read back under the bare
        // 11 digits. The delete below uses the 0086 prefix form and still finds the mark, and a
        // second delete returns false once it is gone.
        assertTrue(sdk.insertUserMark("+86 139-1234-0000", "诈骗"));
        assertEquals("诈骗", sdk.getUserMark("13912340000"));
        assertEquals(Collections.singletonMap("13912340000", "诈骗"), sdk.getUserMark());
        HMTNumber local = sdk.checkNumberFromLocal("13912340000");
        assertEquals(HMTNumber.USER_MARK, local.getType());

        assertTrue(sdk.deleteUserMark("008613912340000", null));
        assertNull(sdk.getUserMark("13912340000"));
        assertFalse(sdk.deleteUserMark("13912340000", null));
    }

    @Test
    public void updateBringsTheLibraryUpAndLocalChecksFindItsNumbers() throws Exception {
        // Before the update the library version is "0" and isNeedUpdate is true. startUpdate loads
        // the server's library, after which the version matches the server's and no update is
        // needed.
        assertEquals("0", sdk.getLocalNumberVersion());
        assertNull(sdk.checkNumberFromLocal("13912345678"));
        assertTrue(sdk.isNeedUpdate());

        assertTrue(sdk.startUpdate());

        assertEquals("20261201", sdk.getLocalNumberVersion());
        assertFalse(sdk.isNeedUpdate());
        HMTNumber hit = sdk.checkNumberFromLocal("+8613912345678");
        assertEquals(HMTNumber.LOCAL_MARK, hit.getType());
        assertEquals("骚扰电话", hit.getMarkContent());
        assertEquals(230, hit.getMarkNumber());
        // an extension behind a switchboard number of the library
        assertEquals("招商银行", sdk.checkNumberFromLocal("955553").getMarkContent());
        assertEquals(7, sdk.getPartLocalNumber().size());
    }

    @Test
    public void uploadedAndCancelledMarksChangeTheNetAnswer() throws Exception {
        // Net checks go to the server: an unmarked number returns null, and cancelling a mark that
        // was never uploaded returns false.
        assertNull(sdk.checkNumberFromNet("13700000001"));
        assertFalse(sdk.cancelMark("13700000001", "推销"));

        assertTrue(sdk.uploadMark("+8613700000001", "推销"));
        HMTNumber net = sdk.checkNumberFromNet("13700000001");
        assertEquals(HMTNumber.NET_MARK, net.getType());
        assertEquals("推销", net.getMarkContent());
        // One upload gives a mark count of 1. After cancelMark the number reads as unmarked again,
        // while a number already marked in the server's data keeps its answer.
        assertEquals(1, net.getMarkNumber());

        assertTrue(sdk.cancelMark("13700000001", "推销"));
        assertNull(sdk.checkNumberFromNet("13700000001"));
        assertEquals("房产中介", sdk.checkNumberFromNet("18600001111").getMarkContent());
    }

    @Test
    public void hintsAndSearchComeFromTheServer() throws Exception {
        assertEquals(Arrays.asList("招商银行", "工商银行"), sdk.getHint("银行", "name"));
        assertEquals(Arrays.asList("95555", "95588"), sdk.getHint("955", "number"));

        // Arguments are keyword, city, two coordinates and a result limit. With an empty city two
        // results match, and a limit of 1 keeps only the first of them.
        ArrayList results = sdk.search("快递", "北京", 116.4, 39.9, 10);
        assertEquals(1, results.size());
        HMTResultItem item = (HMTResultItem) results.get(0);
        assertEquals("北京快递", item.getName());
        assertEquals("01065881234", item.getNumber());
        assertEquals(2, sdk.search("快递", "", 0, 0, 10).size());
        results = sdk.search("快递", "", 0, 0, 1);
        assertEquals(1, results.size());
        assertEquals("北京快递", ((HMTResultItem) results.get(0)).getName());
    }
}
