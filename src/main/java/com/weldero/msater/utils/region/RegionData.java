/*
 * Loads the province, city and county tree from a raw JSON resource once, caches it in the static
 * regions list, and answers lookups on it. getRegions triggers the load on first use.
 * findRegionPath turns an id at any depth into up to three names. The name-array helpers flatten
 * one level of a given list by index. findCurrentCityCode maps BaseApplication.defaultCity to a
 * city id. A failed load still caches whatever list was built, so it is not retried.
 */
package com.weldero.msater.utils.region;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.region.City;
import com.weldero.msater.bean.region.County;
import com.weldero.msater.bean.region.Province;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegionData {

    /**
     * Null until the first getRegions call; after that it holds the loaded list even if that list
     * is empty.
     */
    public static List<Province> regions;

    public static List<Province> getRegions() {
        if (regions == null) {
            regions = loadRegions();
        }
        return regions;
    }

    /**
     * Returns null for a null code; otherwise returns {province, city, county} names. A province
     * match fills only index 0 and a city match fills 0 and 1. A county match fills all three, for
     * example {"Z","Y","X"} for county X in city Y in province Z. If nothing matches, all three
     * are "". A province's id is checked before its cities and a city's before its counties, so
     * the first level that matches wins.
     */
    public static String[] findRegionPath(String code) {
        if (regions == null) {
            getRegions();
        }
        String[] parts = null;
        if (code != null) {
            parts = new String[3];
            parts[0] = "";
            parts[1] = "";
            parts[2] = "";
            // The label lets a match at any depth leave all three loops at once,
            // keeping the names already written.
            retry:
            for (int i = 0; i < getRegions().size(); i++) {
                parts[0] = getRegions().get(i).getName();
                if (!getRegions().get(i).getId().equals(code)) {
                    for (int j = 0; j < getRegions().get(i).getCityList().size(); j++) {
                        parts[1] = getRegions().get(i).getCityList().get(j).getName();
                        if (getRegions().get(i).getCityList().get(j).getId().equals(code)) {
                            break retry;
                        } else {
                            for (int k = 0; k < getRegions().get(i).getCityList().get(j).getCountyList().size(); k++) {
                                if (code.equals(getRegions().get(i).getCityList().get(j).getCountyList().get(k).getId())) {
                                    parts[2] = getRegions().get(i).getCityList().get(j).getCountyList().get(k).getName();
                                    break retry;
                                }
                            }
                        }
                    }
                } else {
                    break retry;
                }
                // Clearing the names after a province with no match keeps them out of the result.
                // parts[2] is written only on a county match, so it needs no reset.
                parts[0] = "";
                parts[1] = "";
            }
        }
        return parts;
    }

    /**
     * Index i of the result matches index i of the list, so a chosen index can be passed straight
     * back as provinceIndex.
     */
    public static String[] getProvinceNames(List<Province> regions) {
        String[] names = new String[regions.size()];
        for (int i = 0; i < regions.size(); i++) {
            names[i] = regions.get(i).getName();
        }
        return names;
    }

    /**
     * An out-of-range provinceIndex, or cityIndex below, throws IndexOutOfBoundsException from
     * List.get.
     */
    public static String[] getCityNames(List<Province> regions, int provinceIndex) {
        String[] names = new String[regions.get(provinceIndex).getCityList().size()];
        for (int i = 0; i < regions.get(provinceIndex).getCityList().size(); i++) {
            names[i] = regions.get(provinceIndex).getCityList().get(i).getName();
        }
        return names;
    }

    public static String[] getDistrictNames(List<Province> regions, int provinceIndex, int cityIndex) {
        String[] names = new String[regions.get(provinceIndex).getCityList().get(cityIndex).getCountyList().size()];
        for (int i = 0; i < regions.get(provinceIndex).getCityList().get(cityIndex).getCountyList().size(); i++) {
            names[i] = regions.get(provinceIndex).getCityList().get(cityIndex).getCountyList().get(i).getName();
        }
        return names;
    }

    /**
     * The first city whose name equals defaultCity wins. When none matches, the fixed id "2174" is
     * returned.
     */
    public static String findCurrentCityCode(List<Province> regions) {
        for (int i = 0; i < regions.size(); i++) {
            for (int j = 0; j < regions.get(i).getCityList().size(); j++) {
                if (BaseApplication.defaultCity.equals(regions.get(i).getCityList().get(j).getName())) {
                    return regions.get(i).getCityList().get(j).getId();
                }
            }
        }
        return "2174";
    }

    /**
     * Every node carries "i" for id and "n" for name. Provinces and cities also carry a "c" array
     * of children, and the "c" of counties is never read.
     */
    public static List<Province> loadRegions() {
        InputStream is = null;
        List<Province> provinces = new ArrayList<>();
        try {
            is = BaseApplication.appContext.getResources().openRawResource(R.raw.province_data);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Province province = new Province();
                province.setId(object.getString("i"));
                province.setName(object.getString("n"));
                JSONArray city = object.getJSONArray("c");
                List<City> cityList = new ArrayList<>();
                for (int j = 0; j < city.length(); j++) {
                    JSONObject cityObject = city.getJSONObject(j);
                    City cityObj = new City();
                    cityObj.setId(cityObject.getString("i"));
                    cityObj.setName(cityObject.getString("n"));
                    JSONArray county = cityObject.getJSONArray("c");
                    List<County> countyList = new ArrayList<>();
                    for (int k = 0; k < county.length(); k++) {
                        JSONObject countyObject = county.getJSONObject(k);
                        County countyObj = new County();
                        countyObj.setId(countyObject.getString("i"));
                        countyObj.setName(countyObject.getString("n"));
                        countyList.add(countyObj);
                    }
                    cityObj.setCountyList(countyList);
                    cityList.add(cityObj);
                }
                province.setCityList(cityList);
                provinces.add(province);
            }
        } catch (Exception ignored) {

        }
        // Any exception stops parsing, and the provinces completed so far are returned; that list
        // may be empty.
        return provinces;
    }
}
