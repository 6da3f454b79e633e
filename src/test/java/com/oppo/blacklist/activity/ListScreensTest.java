/*
 * Drives the blacklist, whitelist and keyword screens. The tests add entries by typing or by
 * picking a contact whose result is fed back, refuse empty or repeated keywords, delete a row
 * through long press and the delete button, and check that the add button follows the master
 * switch. setUp routes AsyncTasks to the main looper so the list queries reach their views. Each
 * step then waits with waitFor until the adapter shows the expected count, and rows() renders
 * every adapter row to read what the list shows.
 */
package com.oppo.blacklist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.blacklist.AppTestCase;
import com.oppo.blacklist.R;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.contacts.jars.ContactParcelable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ListScreensTest extends AppTestCase {

    private Activity screen;

    @Before
    public void setUp() {
        // Set before any screen is built, so the AsyncTasks the screens start run on the main
        // looper that waitFor idles.
        runAsyncTasksOnMainLooper();
    }

    private Activity open(Class<? extends Activity> type) throws InterruptedException {
        screen = Robolectric.buildActivity(type).setup().get();
        // Parsed as (adapter set and non-empty) or rows() empty. rows() is also empty while no
        // adapter is set, so in that case the wait ends on the first pass.
        waitFor(() -> list().getAdapter() != null && !list().getAdapter().isEmpty() || rows(R.id.oppo_item_name).isEmpty());
        return screen;
    }

    private ListView list() {
        return (ListView) screen.findViewById(R.id.list);
    }

    private int count() {
        return list().getAdapter().getCount();
    }

    /** the text of one view in each row, as the list shows them */
    private List<String> rows(int textId) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with no view to reuse builds a fresh row for each position, so the texts are
            // what the adapter binds, not what is on screen.
            texts.add(((TextView) adapter.getView(i, null, list()).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private void tapMenu(int id) {
        screen.findViewById(id).performClick();
    }

    /** add entry, the "type a number" choice, then the number typed into the dialog */
    private void typeIn(int fieldId, String text, boolean choose) throws InterruptedException {
        tapMenu(R.id.add_list);
        if (choose) {
            // The add dialog lists two choices, index 0 picking from contacts and index 1 typing.
            // The keyword screen goes straight to the field, which is why its calls pass false.
            assertEquals("Type a number", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(fieldId)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void pickFromContacts(String... phones) {
        tapMenu(R.id.add_list);
        assertEquals("Pick from contacts", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The picker is started for a result, and the test answers it with one contact, id 42,
        // carrying the given phones under SELECTED_CONTACTS.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("oppo.intent.action.OPPO_BLACK_LIST_CONTACTS", picker.getAction());
        ContactParcelable contact = new ContactParcelable();
        contact.setId(42);
        for (String phone : phones) {
            contact.addPhone(phone);
        }
        ArrayList<ContactParcelable> picked = new ArrayList<ContactParcelable>();
        picked.add(contact);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_CONTACTS", picked));
    }

    /** long press on the row that shows the text, then the delete entry of the bar */
    private void deleteRow(int textId, String text) throws InterruptedException {
        int position = rows(textId).indexOf(text);
        View row = list().getAdapter().getView(position, null, list());
        // The long press selects the row, which is what enables the delete button; the item id is
        // taken from the adapter at that position.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, position,
                list().getAdapter().getItemId(position));
        assertTrue(screen.findViewById(R.id.delete).isEnabled());
        tapMenu(R.id.delete);
    }

    @Test
    public void blacklistAddsTypedAndPickedNumbersAndDeletesOne() throws Exception {
        BlockUtils.setBlockSetting(app(), true);
        open(CustomBlackListActivity.class);
        assertTrue(screen.findViewById(R.id.bottle).isShown());
        assertTrue(screen.findViewById(R.id.add_list).isEnabled());

        // The number typed with spaces is listed as 13800000001, and rows appear in the order they
        // were added.
        typeIn(R.id.custom_number, "138 0000 0001", true);
        waitFor(() -> count() == 1);
        typeIn(R.id.custom_number, "13800000002", true);
        waitFor(() -> count() == 2);
        pickFromContacts("13800000003");
        waitFor(() -> count() == 3);
        assertEquals(List.of("13800000001", "13800000002", "13800000003"), rows(R.id.oppo_item_name));
        // The bottle view shown on the empty list is hidden once rows exist.
        assertFalse(screen.findViewById(R.id.bottle).isShown());

        deleteRow(R.id.oppo_item_name, "13800000002");
        waitFor(() -> count() == 2);
        assertEquals(List.of("13800000001", "13800000003"), rows(R.id.oppo_item_name));
        // The deleted number is also gone from the blacklist store, not just from the list.
        assertFalse(BlockUtils.isInBlackListNormalNumber(app(), "13800000002"));
    }

    @Test
    public void whitelistAddsTypedAndPickedNumbersAndDeletesOne() throws Exception {
        BlockUtils.setBlockSetting(app(), true);
        open(CustomWhiteListActivity.class);

        typeIn(R.id.custom_number, "10690001", true);
        waitFor(() -> count() == 1);
        typeIn(R.id.custom_number, "10690002", true);
        waitFor(() -> count() == 2);
        pickFromContacts("10690003");
        waitFor(() -> count() == 3);
        assertEquals(List.of("10690001", "10690002", "10690003"), rows(R.id.oppo_item_name));

        deleteRow(R.id.oppo_item_name, "10690001");
        waitFor(() -> count() == 2);
        // Deleting one whitelist entry removes only that number: the picked number is still found.
        assertFalse(BlockUtils.isInWhiteList(app(), "10690001"));
        assertTrue(BlockUtils.isInWhiteList(app(), "10690003"));
    }

    @Test
    public void keywordsAreAddedRefusedWhenEmptyOrRepeatedAndDeleted() throws Exception {
        BlockUtils.setBlockSetting(app(), true);
        // Keywords are read back through the SDK, so it is initialised for this process before the
        // screen opens.
        sdk();
        open(CustomKeywordSettingActivity.class);

        typeIn(R.id.custom_keyword, "发票", false);
        waitFor(() -> count() == 1);
        typeIn(R.id.custom_keyword, "中奖", false);
        waitFor(() -> count() == 2);
        assertEquals(List.of("发票", "中奖"), rows(R.id.custom_keyword));

        // A repeated keyword is refused with a toast and the list stays at two rows.
        typeIn(R.id.custom_keyword, "中奖", false);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.oppo_has_keyword_toast), ShadowToast.getTextOfLatestToast());
        tapMenu(R.id.add_list);
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        TextView field = (TextView) empty.findViewById(R.id.custom_keyword);
        // Setting and then clearing the text leaves the field empty after a change; the OK button
        // is then disabled, and clicking it adds no keyword.
        field.setText("x");
        field.setText("");
        assertFalse(empty.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("发票", "中奖"), sdk().getAllKeyWord());

        deleteRow(R.id.custom_keyword, "发票");
        waitFor(() -> count() == 1);
        assertEquals(List.of("中奖"), sdk().getAllKeyWord());
    }

    @Test
    public void listScreensFollowTheMasterSwitch() throws Exception {
        // Without setBlockSetting, blocking is off, and both list screens start with the add
        // button disabled.
        open(CustomBlackListActivity.class);
        assertFalse(screen.findViewById(R.id.add_list).isEnabled());
        open(CustomWhiteListActivity.class);
        assertFalse(screen.findViewById(R.id.add_list).isEnabled());
    }
}
