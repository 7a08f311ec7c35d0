package com.welvivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.welvivio.entity.Attach;
import com.welvivio.entity.Category;
import com.welvivio.entity.City;
import com.welvivio.entity.SmartAgreement;
import com.welvivio.entity.User;
import com.welvivio.ui.LoginActivity;
import com.welvivio.util.FileUtils;
import com.welvivio.util.JsonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data shared between screens while the app runs: the logged-in user, change flags, the contract
 * category tree and the area tree.
 */
public class DataHolder {

	/** Area tree asset: a flat JSON array of City, each naming its parent's cityID ("0" at the top). */
	private static final String AREA_ASSET = "area.json";

	private static DataHolder sInstance;

	private User user;

	public boolean isUserLoginChanged;
	public boolean isLawConsultChanged;
	public boolean isLawyerLetterChanged;
	public boolean isSmartAgreementChanged;
	public boolean isSmartAgreementSelectChanged;

	/** Attachments of the contract just generated (preview → finish). */
	public List<Attach> attaches;
	/** Contract being drafted, handed back from the Q&A screen. */
	public SmartAgreement smartAgreementInfo;
	public Activity smartAgreementSelectActivity;

	/** Categories by categoryId, in the order given. */
	private Map<String, Category> categoryMap = new LinkedHashMap<String, Category>();

	private List<City> cityList;

	private DataHolder() {
	}

	public static synchronized DataHolder getInstance() {
		if (sInstance == null) {
			sInstance = new DataHolder();
		}
		return sInstance;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isLogin() {
		return user != null;
	}

	/**
	 * When nobody is logged in, opens the login screen and returns false.
	 */
	public boolean isLogin(Context context) {
		if (isLogin()) {
			return true;
		}
		Intent it = new Intent(context, LoginActivity.class);
		if (!(context instanceof Activity)) {
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(it);
		return false;
	}

	// ---------- 合同分类 ----------

	public synchronized void setCategoryMap(List<Category> list) {
		Map<String, Category> map = new LinkedHashMap<String, Category>();
		if (list != null) {
			for (Category c : list) {
				map.put(c.categoryId, c);
			}
		}
		categoryMap = map;
	}

	public synchronized Category getCategory(String id) {
		return id == null ? null : categoryMap.get(id);
	}

	/** The direct children of a category; never null. */
	public synchronized List<Category> getSubCategorys(String parentId) {
		List<Category> list = new ArrayList<Category>();
		if (parentId != null) {
			for (Category c : categoryMap.values()) {
				if (parentId.equals(c.parentId)) {
					list.add(c);
				}
			}
		}
		return list;
	}

	public boolean hasSubCategory(String id) {
		return !getSubCategorys(id).isEmpty();
	}

	// ---------- 地区 ----------

	/**
	 * The direct children of an area; a null or empty cityID gives the provinces. Never null.
	 */
	public synchronized List<City> getSubCitys(String cityID) {
		String key = TextUtils.isEmpty(cityID) ? "0" : cityID;
		List<City> list = new ArrayList<City>();
		for (City c : getCitys()) {
			if (key.equals(TextUtils.isEmpty(c.parent) ? "0" : c.parent)) {
				list.add(c);
			}
		}
		return list;
	}

	public boolean hasSubCity(String cityID) {
		return !TextUtils.isEmpty(cityID) && !getSubCitys(cityID).isEmpty();
	}

	/** The area tree, read from the asset the first time it is needed. */
	private List<City> getCitys() {
		if (cityList == null) {
			String json = FileUtils.getFromAssets(BaseApplication.getBaseApplication(), AREA_ASSET);
			List<City> list = JsonUtils.getGson().fromJson(json, new TypeToken<List<City>>() {
			}.getType());
			cityList = list == null ? new ArrayList<City>() : list;
		}
		return cityList;
	}
}
