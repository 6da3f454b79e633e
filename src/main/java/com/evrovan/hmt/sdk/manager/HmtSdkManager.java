package com.evrovan.hmt.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.common.phone.number.PhoneNumber;
import com.evrovan.hmt.sdk.local.LocalDatabase;
import com.evrovan.hmt.sdk.repository.NumberRepository;
import com.evrovan.hmt.sdk.net.MarkCanceller;
import com.evrovan.hmt.sdk.net.MarkUploader;
import com.evrovan.hmt.sdk.net.NetNumberQuery;
import com.evrovan.hmt.sdk.charmap.SpamFilter;
import com.evrovan.hmt.sdk.suggest.HintSuggest;
import com.evrovan.hmt.sdk.suggest.NumberSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * sdk的管理类 使用本sdk请调用该类接口
 * 
 * 
 */
public class HmtSdkManager {

	private static HmtSdkManager instance;

	/**
	 * 获取sdk管理类实例
	 * 
	 * @return 获取实例
	 */
	public static HmtSdkManager getInstance() {
		synchronized (HmtSdkManager.class) {
			if (instance == null) {
				instance = new HmtSdkManager();
			}
		}
		return instance;
	}

	volatile Context mContext;
	private ExecutorService mPool;

	private HmtSdkManager() {
		mPool = Executors.newSingleThreadExecutor();
	}

	/**
	 * 添加一个关键字
	 * 
	 * @param keyWord
	 *            关键字
	 */
	public void addKeyWord(String keyWord) {
		if (!isInit()) {
			throw sneakyThrow(new Exception("no initialize"));
		}
		LocalDatabase.getInstance().addKeyWord(keyWord);
	}

	/**
	 * 撤销对该号码的标记
	 * 
	 * @param number
	 *            被取消标记的号码
	 * @param content
	 *            标记内容
	 * @return 撤销标记成功失败
	 * @throws Exception 未初始化时抛出
	 */
	public boolean cancelMark(String number, String content) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		PhoneNumber num = NumberRepository.getInstance().parse(number);
		MarkCanceller canceller = new MarkCanceller(mContext);
		return canceller.cancel(num.getNumber(), content);
	}

	/**
	 * 检查本地是否存在该号码的标记
	 * 
	 * @param number
	 *            待查询的号码
	 * @return 返回 NULL 本地没有该号码的相关标记 返回为携带相关信息的封装类 HMTNumber{@link HMTNumber
	 *         HMTNumber} getType返回USER_MARK 用户标记 getType返回NET_MARK
	 *         网络标记
	 * @throws Exception 未初始化时抛出
	 */
	public HMTNumber checkNumberFromLocal(String number) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		HMTNumber hmtNumber = null;
		if (!TextUtils.isEmpty(number)) {
			LocalDatabase.getInstance().refresh();

			PhoneNumber num = NumberRepository.getInstance().parse(number);
			String markContent = LocalDatabase.getInstance().getUserMark(
					num.getNumber());
			if (!TextUtils.isEmpty(markContent)) {
				hmtNumber = new HMTNumber(number, markContent);

			} else {

				hmtNumber = NumberRepository.getInstance().queryLocal(num);
				if (hmtNumber != null) {
					LocalDatabase.getInstance().recordLocalHit();
				} else {
					hmtNumber = NumberRepository.getInstance().queryExtended(
							num);
					if (hmtNumber != null) {
						LocalDatabase.getInstance().recordLocalHit();
					}
				}
			}
		}
		return hmtNumber;
	}

	/**
	 * 查询该号码在网络库中的标记
	 * 
	 * @param number
	 *            待查询的电话号码
	 * @return 该号码的标记信息，封装在类HMTNumber中
	 * @throws Exception 未初始化时抛出
	 */
	public HMTNumber checkNumberFromNet(String number) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		HMTNumber hmtNumber = null;
		if (!TextUtils.isEmpty(number)) {
			LocalDatabase.getInstance().refresh();
			PhoneNumber num = NumberRepository.getInstance().parse(number);
			NetNumberQuery netQuery = new NetNumberQuery(mContext);
			hmtNumber = netQuery.query(num.getNumber());
			if (hmtNumber != null) {
				LocalDatabase.getInstance().recordNetHit();
			}

		}
		return hmtNumber;
	}

	/**
	 * 删除一个关键字
	 * 
	 * @param keyWord
	 *            关键字
	 */
	public void deleteKeyWord(String keyWord) {
		if (!isInit()) {
			throw sneakyThrow(new Exception("no initialize"));
		}
		LocalDatabase.getInstance().deleteKeyWord(keyWord);
	}

	/**
	 * 删除该号码的用户标记
	 * 
	 * @param number
	 *            待删除的号码
	 * @param content
	 *            预留字段 目前没有意义
	 * @return 删除成功失败
	 * @throws Exception 未初始化时抛出
	 */
	public boolean deleteUserMark(String number, String content) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		PhoneNumber num = NumberRepository.getInstance().parse(number);
		return LocalDatabase.getInstance().deleteUserMark(num.getNumber());
	}

	/**
	 * 获取所有的关键字
	 * 
	 * @return 关键字信息 为String
	 */
	public List getAllKeyWord() {
		if (!isInit()) {
			throw sneakyThrow(new Exception("no initialize"));
		}
		return LocalDatabase.getInstance().getAllKeyWord();
	}

	/**
	 * 获取提示词
	 * 
	 * @param input
	 *            用户当前输入词
	 * @param inputType
	 *            输入词的类型
	 * @return 提示词结果
	 * @throws Exception 未初始化时抛出
	 */
	public ArrayList getHint(String input, String inputType) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		HintSuggest suggest = new HintSuggest(mContext);
		return suggest.getHint(input, inputType);
	}

	/**
	 * 获取当前本地号码库的版本
	 * 
	 * @return 返回当前本地库版本字符串
	 * @throws Exception 未初始化时抛出
	 */
	public String getLocalNumberVersion() throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		return NumberRepository.getInstance().getLocalNumberVersion();
	}

	public ArrayList getPartLocalNumber() throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		return NumberRepository.getInstance().getPartLocalNumber();
	}

	/**
	 * 返回该号码的用户标记内容
	 * 
	 * @param number
	 *            被查给标记号码
	 * @return 返回对该号码的用户标记内容
	 * @throws Exception 未初始化时抛出
	 */
	public String getUserMark(String number) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		PhoneNumber num = NumberRepository.getInstance().parse(number);
		return LocalDatabase.getInstance().getUserMark(num.getNumber());

	}

	/**
	 * 获取所有用户标记
	 * 
	 * @return 所有用户标记
	 * @throws Exception 未初始化时抛出
	 */
	public Map getUserMark() throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		return LocalDatabase.getInstance().getAllUserMarks();
	}

	/**
	 * 初始化sdk 在单线程池中执行 不阻塞调用线程
	 * 
	 * @param context
	 *            调用该sdk的上下文
	 */
	public void init(Context context) {
		try {
			mPool.execute(new InitTask(this, context));
			mPool.shutdown(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加入用户标记
	 * 
	 * @param number
	 *            标记的号码
	 * @param content
	 *            标记
	 * @throws Exception 未初始化时抛出
	 */
	public boolean insertUserMark(String number, String content) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		PhoneNumber num = NumberRepository.getInstance().parse(number);
		return LocalDatabase.getInstance().insertUserMark(num.getNumber(),
				content);

	}

	public boolean isInit() {
		return mContext != null;
	}

	/**
	 * 检测是否需要更新本地号码库
	 * 
	 * @return 是否需要更新
	 * @throws Exception 未初始化时抛出
	 */
	public boolean isNeedUpdate() throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		return NumberRepository.getInstance().isNeedUpdate();
	}

	/**
	 * 过滤关键字、通配符
	 * 
	 * @param content
	 *            需要过滤的语句
	 * @param hits
	 *            命中的关键字或者通配符
	 * @return 当content为垃圾短信时 返回为true
	 * @throws Exception 未初始化时抛出
	 */
	public boolean isSpam(String content, ArrayList hits) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		if (TextUtils.isEmpty(content)) {
			return false;
		}
		List keywords = LocalDatabase.getInstance().getAllKeyWord();
		if (keywords != null && keywords.size() > 0) {
			for (Object obj : keywords) {
				String keyword = (String) obj;
				if (content.indexOf(keyword) != -1) {
					// 只记录第一个命中的关键字
					hits.add(keyword);
					break;
				}
			}
		}

		if (hits.size() > 0) {
			return true;
		} else {
			return SpamFilter.getInstance().isSpam(content, hits);
		}
	}

	/**
	 * 检索搜索接口
	 * 
	 * @param key
	 *            关键字
	 * @param city
	 *            城市信息
	 * @param longitude
	 *            经度
	 * @param latitude
	 *            纬度
	 * @param limits
	 *            最大返回多少个值
	 * @return 检索结果
	 * @throws Exception 未初始化时抛出
	 */
	public ArrayList search(String key, String city, double longitude,
			double latitude, int limits) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		NumberSearch search = new NumberSearch(mContext);
		// the first page of results, cut to the limit
		ArrayList results = search.search(key, city, longitude, latitude, 0);
		if (results != null && results.size() > limits) {
			results = new ArrayList(results.subList(0, limits));
		}
		return results;
	}

	/**
	 * 开始更新号码库
	 * 
	 * @return 更新结果
	 * @throws Exception 未初始化时抛出
	 */
	public boolean startUpdate() throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		return NumberRepository.getInstance().startUpdate();
	}

	/**
	 * 上传标记信息
	 * 
	 * @param number
	 *            被标记的号码
	 * @param mark
	 *            标记内容
	 * @return 上传成功失败
	 * @throws Exception 未初始化时抛出
	 */
	public boolean uploadMark(String number, String mark) throws Exception {
		if (!isInit()) {
			throw new Exception("no initialize");
		}
		PhoneNumber num = NumberRepository.getInstance().parse(number);
		MarkUploader uploader = new MarkUploader(mContext);
		return uploader.upload(num.getNumber(), mark);
	}

	// 抛出受检异常而无需在方法上声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
