/*
 * Holds the downloaded number library as a map from normalized number to HMTNumber. init loads it
 * from the app's files directory, and startUpdate replaces it. isNeedUpdate compares the server's
 * version text with the local one. queryLocal looks up a number exactly, and queryExtended finds
 * the longest trunk prefix.
 */
package com.evrovan.hmt.sdk.repository;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.common.phone.number.PhoneNumber;
import com.evrovan.hmt.sdk.manager.HMTNumber;
import com.evrovan.hmt.sdk.net.HttpRequest;
import com.evrovan.hmt.sdk.net.NetUtil;
import com.evrovan.hmt.sdk.net.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地号码库：从服务器下载的号码文件，首行 "#version 版本"，其后每行 "号码\t标记\t标记人数"
 */
public final class NumberRepository {

	private static final String LIBRARY_FILE = "hmt_numbers.txt";
	private static final String VERSION_PREFIX = "#version ";
	/** 分机号查询时总机号码的最短长度 */
	private static final int MIN_EXTENDED_LENGTH = 5;

	private static NumberRepository instance;

	private File mFile;
	/**
	 * Stays "0" until a file loads, so any other non-empty server version triggers an update.
	 */
	private String mVersion = "0";
	private HashMap<String, HMTNumber> mNumbers = new HashMap<String, HMTNumber>();

	private NumberRepository() {
	}

	public static synchronized NumberRepository getInstance() {
		if (instance == null) {
			instance = new NumberRepository();
		}
		return instance;
	}

	public synchronized void init(Context context) {
		// Sets mFile, which startUpdate writes to, so init must come before any update.
		mFile = new File(context.getFilesDir(), LIBRARY_FILE);
		if (mFile.exists()) {
			load(NetUtil.readAll(mFile));
		}
	}

	public PhoneNumber parse(String number) {
		return new PhoneNumber(number);
	}

	public synchronized HMTNumber queryLocal(PhoneNumber number) {
		return mNumbers.get(number.getNumber());
	}

	/**
	 * 分机号：号码库中作为该号码前缀的最长总机号码
	 */
	public synchronized HMTNumber queryExtended(PhoneNumber number) {
		String num = number.getNumber();
		// Tries prefixes from one digit shorter down to 5 digits, so the first match is the
		// longest. For example, 0105551234 tries 010555123 first and 01055 last. A number of 5
		// digits or fewer never matches.
		for (int len = num.length() - 1; len >= MIN_EXTENDED_LENGTH; len--) {
			HMTNumber found = mNumbers.get(num.substring(0, len));
			if (found != null) {
				return new HMTNumber(number.getNumber(), HMTNumber.LOCAL_MARK,
						found.getMarkNumber(), found.getMarkContent());
			}
		}
		return null;
	}

	public synchronized String getLocalNumberVersion() {
		return mVersion;
	}

	public synchronized ArrayList getPartLocalNumber() {
		// A new list of every entry; a later reload does not change it.
		return new ArrayList(mNumbers.values());
	}

	/**
	 * @throws IOException 服务器没有应答时
	 */
	public boolean isNeedUpdate() throws IOException {
		String version = new HttpRequest(ServerConfig.getVersionUrl()).getResponse();
		if (version == null) {
			throw new IOException("no answer from " + ServerConfig.getVersionUrl());
		}
		// An empty reply means no update is needed; otherwise the trimmed text must equal the
		// local version to skip one.
		return !TextUtils.isEmpty(version) && !version.trim().equals(getLocalNumberVersion());
	}

	public synchronized boolean startUpdate() {
		byte[] data = NetUtil.download(ServerConfig.getUpdateUrl());
		// load runs before the write, so a download it rejects never replaces the file. If the
		// write then fails, the new data is already in memory even though false is returned.
		if (data == null || !load(data)) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(mFile);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean load(byte[] data) {
		if (data == null) {
			return false;
		}
		String[] lines = new String(data, java.nio.charset.StandardCharsets.UTF_8).split("\r?\n");
		// An empty or headerless body is rejected before anything is replaced.
		if (!lines[0].startsWith(VERSION_PREFIX)) {
			return false;
		}
		HashMap<String, HMTNumber> numbers = new HashMap<String, HMTNumber>();
		for (int i = 1; i < lines.length; i++) {
			String[] fields = lines[i].split("\t");
			// Lines with fewer than three tab fields are skipped. Numbers are normalized, so two
			// lines naming the same number leave the later one.
			if (fields.length >= 3) {
				String number = new PhoneNumber(fields[0]).getNumber();
				numbers.put(number, new HMTNumber(number, HMTNumber.LOCAL_MARK,
						Integer.parseInt(fields[2].trim()), fields[1]));
			}
		}
		// The version and the map change together, and only after the whole body has parsed.
		mVersion = lines[0].substring(VERSION_PREFIX.length()).trim();
		mNumbers = numbers;
		return true;
	}
}
