/*
 * Keeps the app's place and weather data as JSON strings in SharedPreference under the fixed keys
 * declared below: nearby and famous city lists, a history of search results, weather snapshots
 * keyed by coordinates or by name, and hourly snapshots keyed by timestamp and address name.
 * searchLocal runs off the main thread and combines matches from the search history, then famous
 * cities, then local cities, all tested with isMatch against normalized text. Each save method
 * reads the whole stored JSON object, puts one or more entries into it and writes the whole object
 * back. Read methods return an empty list, an empty object or null when nothing is stored or
 * parsing fails.
 */
package com.weather.with.background.widget.database;

import android.content.Context;
import android.os.AsyncTask;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.with.background.widget.utils.WeatherUtils;
import com.weather.with.background.widget.models.FamousCity;
import com.weather.with.background.widget.models.LocalCity;
import com.weather.with.background.widget.models.location.Address;
import com.weather.with.background.widget.models.location.Geometry;
import com.weather.with.background.widget.models.location.Location;
import com.weather.with.background.widget.models.search.SearchAddress;
import com.weather.with.background.widget.models.search.SearchAddressEntity;
import com.weather.with.background.widget.models.weather.WeatherEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationModules {
	private static ApplicationModules applicationModules;

	/**
	 * Creates the instance on the first call and returns that same object afterwards; the check is
	 * not guarded by a lock.
	 */
	public static ApplicationModules getInstance() {
		if (null == applicationModules) {
			applicationModules = new ApplicationModules();
		}
		return applicationModules;
	}

	/**
	 * Builds the list shown to the user: an optional current-location entry first, then every
	 * address saved through Preference.
	 */
	public static List<Address> getAddressList(Context context) {
		List<Address> addressList;
		try {
			addressList = new ArrayList<>();
			//currentAddress
			if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
				Address currentAddress = getCurrentAddress(context);
				// When no usable current address is stored, a blank Address flagged
				// isCurrentAddress still holds the first slot, so the current-location entry is
				// present whenever the flag is on.
				if (currentAddress == null || currentAddress.getGeometry() == null) {
					currentAddress = new Address();
					currentAddress.isCurrentAddress = true;
				}
				addressList.add(currentAddress);
			}
			// all address in other list
			addressList.addAll(Preference.getAddressList(context));
		} catch (Exception e) {
			// Any failure discards the partly built list, including a current address that was
			// already added, and returns an empty one.
			DebugLog.loge(e);
			addressList = new ArrayList<>();
		}

		return addressList;
	}

	public static Address getCurrentAddress(Context context) {
		Address address = null;
		try {
			Type type = new TypeToken<Address>() {
			}.getType();
			// The address is stored as Gson JSON in the default preferences; getObjectSPR itself
			// catches JsonSyntaxException, and anything else thrown is logged here and null is
			// returned.
			address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",type,context);
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		return address;
	}

	/**
	 * ==== this code saves cities around the location
	 */
	public void insertLocalCities(Context context, List<LocalCity> localCities) {
		// Replaces the whole stored list with this one; a null context or list leaves the stored
		// data untouched.
		if (context != null && localCities != null) {
			String json = new Gson().toJson(localCities);
			SharedPreference.setString(context, LOCAL_CITIES, json);
		}
	}

	/**
	 * ==== this code saves popular cities
	 */
	public void insertFamousCity(Context context, List<FamousCity> cities) {
		if (context != null && cities != null) {
			String json = new Gson().toJson(cities);
			DebugLog.logd("cities: " + cities.size());
			SharedPreference.setString(context, FAMOUS_CITIES, json);
		}
	}

	/**
	 * get all cities around location
	 */
	public List<LocalCity> getLocalCities(Context context) {
		List<LocalCity> cities = new ArrayList<>();
		try {
			if (context == null) return cities;
			String string = SharedPreference.getString(context, LOCAL_CITIES, "");
			// An empty string is the default passed to getString, so it means no list has been
			// stored yet and the empty list is returned.
			if (string.isEmpty()) return cities;

			if (!string.isEmpty()) {
				Type type = new TypeToken<List<LocalCity>>() {
				}.getType();
				// Only JsonSyntaxException is caught here, and on it the empty list created above
				// is returned.
				cities = new Gson().fromJson(string, type);
			}
		} catch (JsonSyntaxException e) {
		}
		return cities;
	}

	/**
	 * get all popular cities
	 */
	public List<FamousCity> getFamousCities(Context context) {
		List<FamousCity> cities = new ArrayList<>();
		try {
			if (context == null) return cities;
			String string = SharedPreference.getString(context, FAMOUS_CITIES, "");
			if (string.isEmpty()) return cities;

			if (!string.isEmpty()) {
				Type type = new TypeToken<List<FamousCity>>() {
				}.getType();
				cities = new Gson().fromJson(string, type);
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
		return cities;
	}


	public interface SearchLocalListener {
		void onSuccess(String key, List<Address> searchAddress);
	}

	/**
	 * Runs the lookup in an AsyncTask and delivers the combined results to the listener on the
	 * main thread through onPostExecute.
	 */
	public void searchLocal(final Context context, final String txtSearch, final SearchLocalListener listener) {
		AsyncTask<Object, Object, List<Address>> autoCompleteTask = new AsyncTask<Object, Object, List<Address>>() {
			@Override
			protected List<Address> doInBackground(Object... voids) {
				List<Address> searchAddress = new ArrayList<>();
				// get address from locale
				searchAddressHaveBeenSearchedInLocal(context, txtSearch, searchAddress);
				// famous cities
				List<FamousCity> famousCities = getFamousCities(context);
				// get local cities
				List<LocalCity> localCities = getLocalCities(context);
				for (int i = 0; i < famousCities.size(); i++) {
					// The query is normalized on each pass; for example search_name "ho chi minh"
					// matches the query "chi" because " ho chi minh" contains " chi".
					if (isMatch(famousCities.get(i).search_name, WeatherUtils.normalizeText(txtSearch))) {
						Address address = new Address();
						Location location = new Location(famousCities.get(i).latitude, famousCities.get(i).longitude);
						address.setFormatted_address(famousCities.get(i).address_name);
						address.setGeometry(new Geometry(location));
						searchAddress.add(address);
					}
				}

				for (int i = 0; i < localCities.size(); i++) {
					if (isMatch(localCities.get(i).search_name, WeatherUtils.normalizeText(txtSearch))) {
						Address address = new Address();
						Location location = new Location(localCities.get(i).latitude, localCities.get(i).longitude);
						address.setFormatted_address(localCities.get(i).address_name);
						address.setGeometry(new Geometry(location));
						searchAddress.add(address);
					}
				}
				return searchAddress;
			}

			@Override
			protected void onPostExecute(List<Address> addresses) {
				super.onPostExecute(addresses);
				if (listener != null) {
					// The original query text is passed back with the addresses it produced.
					listener.onSuccess(txtSearch, addresses);
				}
			}
		};
		// THREAD_POOL_EXECUTOR lets several searches run at once instead of queuing on the default
		// serial executor.
		autoCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Three stored objects work together: ADDRESS_SEARCHED maps a coordinate key to the saved
	 * result JSON, while ADDRESS_NAME_SEARCH and ADDRESS_KEY_SEARCH map a normalized address name
	 * or search text to that coordinate key. Matching names or search texts give coordinate keys,
	 * and each key is looked up in the first object and turned into an Address added to
	 * listAddress.
	 */
	public void searchAddressHaveBeenSearchedInLocal(Context context, String txtSearch, List<Address> listAddress) {
		try {
			JSONObject root = getAddressSearched(context);
			// The set removes coordinate keys found through both the name map and the search-text
			// map, so each saved result is added at most once.
			HashSet<String> hashSet = new HashSet<>();
			String mapAddressNameStr = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
			String mapKeySearchStr = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
			JSONObject mapAddressName = new JSONObject(mapAddressNameStr);
			JSONObject mapKeySearch = new JSONObject(mapKeySearchStr);

			Iterator<String> iterator = mapAddressName.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (isMatch(key, WeatherUtils.normalizeText(txtSearch))) {
					hashSet.add(mapAddressName.getString(key));
				}
			}

			iterator = mapKeySearch.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (isMatch(key, WeatherUtils.normalizeText(txtSearch))) {
					hashSet.add(mapKeySearch.getString(key));
				}
			}

			DebugLog.loge("hashSet: " + hashSet);
			Iterator<String> it = hashSet.iterator();
			while (it.hasNext()) {
				try {
					String key = it.next();
					Type type = new TypeToken<SearchAddressEntity>() {
					}.getType();
					// A coordinate key with no entry in the root object throws JSONException here;
					// only that key is skipped and the loop goes on.
					SearchAddressEntity searchAddressEntity = new Gson().fromJson(String.valueOf(root.getJSONObject(key)), type);

					Address address = new Address();
					Location location = new Location(searchAddressEntity.latitude, searchAddressEntity.longitude);
					address.setFormatted_address(searchAddressEntity.address_name);
					address.setGeometry(new Geometry(location));
					listAddress.add(address);
				} catch (JSONException e) {
					DebugLog.loge(e);
				}
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	// true when the search text is the start of one of the words in the string
	private boolean isMatch(String string, String query) {
		// For example string "New York" and query "yo" gives " new york" containing " yo", which
		// is true; the query "ork" gives false because no word starts with it.
		return (" " + string.toLowerCase()).contains(" " + query.toLowerCase().trim());
	}


	/**
	 * Keys of the JSON strings held in SharedPreference by this class.
	 */
	private static final String LOCAL_CITIES = "LOCAL_CITIES_DATA";
	private static final String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
	private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";
	private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
	private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
	private static final String WEATHER_DATA = "WEATHER_DATA";
	private static final String HOURLY_WEATHER_DATA_BY_TIME = "HOURLY_WEATHER_DATA_BY_TIME";

	/**
	 * Merges each result of one search into the three stored objects read by
	 * searchAddressHaveBeenSearchedInLocal; the three are written back only after all results are
	 * merged.
	 */
	public void saveAddressSearched(Context context, SearchAddress data) {
		try {
			if (context != null && data != null && data.results != null) {
				String json = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
				String mapAddressNameStr = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
				String mapKeySearchStr = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
				JSONObject rootData = new JSONObject(json);
				JSONObject mapAddressName = new JSONObject(mapAddressNameStr);
				JSONObject mapKeySearch = new JSONObject(mapKeySearchStr);

				for (int i = 0; i < data.results.size(); i++) {
					String s = new Gson().toJson(data.results.get(i));
					// The key joins coordinates with "ll", for example latitude 21.03 and
					// longitude 105.85 give "21.03ll105.85"; a repeated place replaces its earlier
					// entry.
					String key = (data.results.get(i).latitude + "ll" + data.results.get(i).longitude).trim();

					rootData.put(key, new JSONObject(s));
					mapAddressName.put(WeatherUtils.normalizeText(data.results.get(i).address_name), key);
					// Every result is put under the same search text, so after the loop that text
					// points only to the last result's key.
					mapKeySearch.put(WeatherUtils.normalizeText(data.key), key);
				}
				DebugLog.logd("rootData: " + rootData);
				DebugLog.logd("mapAddressName: " + mapAddressName);
				DebugLog.logd("mapKeySearch: " + mapKeySearch);
				SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
				SharedPreference.setString(context, ADDRESS_NAME_SEARCH, mapAddressName.toString());
				SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeySearch.toString());
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	/**
	 * Returns an empty object when the context is null or the stored string can't be parsed.
	 */
	public JSONObject getAddressSearched(Context context) {
		if (context != null) {
			try {
				String json = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
				JSONObject root = new JSONObject(json);
				return root;
			} catch (Exception e) {
			}
		}
		return new JSONObject();
	}

	/**
	 * save json weather data by latitude, longitude of each address
	 */
	public void saveWeatherData(Context context, Object latitude, Object longitude, WeatherEntity weatherEntity) {
		if (context != null && weatherEntity != null) {
			try {
				String json = SharedPreference.getString(context, WEATHER_DATA, "{}");
				JSONObject rootData = new JSONObject(json);

				// Parsing through String.valueOf makes the key the same for any numeric form, for
				// example the Integer 21 and the String "21.0" both become "21.0".
				double lat = Double.parseDouble(String.valueOf(latitude));
				double lng = Double.parseDouble(String.valueOf(longitude));
				String key = lat + "," + lng;
				DebugLog.logd("saveWeatherData: " + key);

				String s = new Gson().toJson(weatherEntity);
				// The entity goes through Gson and is then parsed into a JSONObject, so it is
				// stored as a nested object rather than as a quoted string.
				rootData.put(key, new JSONObject(s));
				SharedPreference.setString(context, WEATHER_DATA, rootData.toString());
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		}
	}

	/**
	 * save json weather data of each address in weather app
	 */
	public void saveWeatherData(Context context, String keyName, WeatherEntity weatherEntity) {
		if (context != null && weatherEntity != null) {
			try {
				String json = SharedPreference.getString(context, WEATHER_DATA, "{}");
				JSONObject rootData = new JSONObject(json);
				DebugLog.logd("saveWeatherData: " + keyName);
				String s = new Gson().toJson(weatherEntity);
				// Name keys share the WEATHER_DATA object with coordinate keys such as
				// "21.0,105.85", so a name in that form would overwrite coordinate data.
				rootData.put(keyName, new JSONObject(s));
				SharedPreference.setString(context, WEATHER_DATA, rootData.toString());
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		}
	}
	/**
	 * save json weather data of each address in weather app
	 */
	public void saveWeatherData(Context context, Object latitude, Object longitude, String json) {
		if (context != null && json != null && !json.isEmpty()) {
			try {
				String mainJson = SharedPreference.getString(context, WEATHER_DATA, "{}");
				JSONObject rootData = new JSONObject(mainJson);
				// get key request for json data
				String key = Double.parseDouble(String.valueOf(latitude)) + "," + Double.parseDouble(String.valueOf(longitude));
				// convert json string to json object
				rootData.put(key, new JSONObject(json));
				// save json string of weather data to SharedPreferences
				SharedPreference.setString(context, WEATHER_DATA, rootData.toString());
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		}
	}

	/**
	 * GET json weather data of each address in weather app
	 */
	public WeatherEntity getWeatherData(Context context, Object latitude, Object longitude) {
		if (context != null) {
			try {
				String json = SharedPreference.getString(context, WEATHER_DATA, "{}");
				JSONObject root = new JSONObject(json);
				double lat = Double.parseDouble(String.valueOf(latitude));
				double lng = Double.parseDouble(String.valueOf(longitude));
				String key = lat + "," + lng;
				// Returns null when no snapshot exists for the key, when the context is null, or
				// when reading or parsing fails.
				if (root.has(key)) {
					DebugLog.logd("Exist data for: " + key);
					Type type = new TypeToken<WeatherEntity>() {
					}.getType();
					WeatherEntity weatherEntity = new Gson().fromJson(String.valueOf(root.get(key)), type);
					return weatherEntity;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	public WeatherEntity getWeatherData(Context context, String keyName) {
		if (context != null) {
			try {
				String json = SharedPreference.getString(context, WEATHER_DATA, "{}");
				JSONObject root = new JSONObject(json);

				if (root.has(keyName)) {
					DebugLog.logd("Exist data for: " + keyName);

					Type type = new TypeToken<WeatherEntity>() {
					}.getType();
					WeatherEntity weatherEntity = new Gson().fromJson(String.valueOf(root.get(keyName)), type);
					return weatherEntity;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * saves data of hourly weather with key by timestamp and by address name
	 */
	public void saveHourlyWeatherData(Context context, Object timestamp, String addressName, WeatherEntity weatherEntity) {
		if (context != null && weatherEntity != null) {
			try {
				String json = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
				JSONObject rootData = new JSONObject(json);

				// For example timestamp 3600 and address "Paris" give the key "3600_Paris";
				// getHourlyWeatherData must build the same key from the same values.
				String key = timestamp + "_" + addressName;

				DebugLog.logd("saveWeatherData: " + key);
				String s = new Gson().toJson(weatherEntity);
				rootData.put(key, new JSONObject(s));
				SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, rootData.toString());
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		}
	}

	/**
	 * get object of hourly weather with key using name and timestamp
	 */
	public WeatherEntity getHourlyWeatherData(Context context, Object timestamp, String addressName) {
		if (context != null) {
			try {
				String json = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
				JSONObject root = new JSONObject(json);

				String key = timestamp + "_" + addressName;
				if (root.has(key)) {
					DebugLog.logd("Exist data for: " + key);

					Type type = new TypeToken<WeatherEntity>() {
					}.getType();
					WeatherEntity weatherEntity = new Gson().fromJson(String.valueOf(root.get(key)), type);
					return weatherEntity;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * remove old hourly weather data
	 */
	public void clearOldDataOfHourlyWeather(final Context context) {
		// Rebuilds the hourly cache on an io thread, keeping only entries whose time has not
		// passed, then replaces the stored object with the kept entries.
		Observable.create(new ObservableOnSubscribe<Boolean>() {
			@Override
			public void subscribe(ObservableEmitter<Boolean> e) {
				try {
					String json = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
					JSONObject root = new JSONObject(json);
					JSONObject caches = new JSONObject();

					Iterator<String> iterator = root.keys();
					long currentTime = WeatherUtils.getCurrentTime();
					while (iterator.hasNext()) {
						String key = null;
						try {
							key = iterator.next();
							// The part before the first underscore is parsed as a number and
							// multiplied by 1000, so a key starting with 3600 is compared as
							// 3600000.
							long timestamp = Long.parseLong(key.split("\\_")[0]) * 1000;
							// An entry at exactly the current time is kept.
							if (timestamp >= currentTime) {
								caches.put(key, root.getJSONObject(key));
							}else {
								DebugLog.loge("Remove old data: " + key);
							}
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					}
					SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, caches.toString());
					e.onNext(true);
				} catch (Exception ex) {
					DebugLog.loge(ex);
					e.onError(ex);
				}
				e.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
			@Override
			public void accept(Boolean aBoolean) {
				DebugLog.loge("success: " + aBoolean);
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable e) {
				DebugLog.loge(e.getMessage());
			}
		});
	}

}
