/*
 * Drives a three-column province, city and county picker backed by RegionData. When the view is
 * created it reads the "address" extra from the host activity's intent and finds that id's
 * position. It then builds one AddressDetailAdapter per column from that position. The three index
 * fields are shared by this lookup and the click listeners: a tap in one column resets the columns
 * to its right and reloads their names. Tapping a county, or a city with no counties, puts the
 * chosen id under "id", sets RESULT_OK and finishes the activity.
 */
package com.weldero.msater.fragment.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.weldero.msater.R;
import com.weldero.msater.adapter.AddressDetailAdapter;
import com.weldero.msater.utils.region.RegionData;
import com.zhy.autolayout.config.AutoLayoutConifg;

public class AddressDetailFragment extends Fragment {

    private View rootView;

    private ListView provinceList;
    private ListView cityList;
    private ListView countyList;

    private AddressDetailAdapter provinceAdapter;
    private AddressDetailAdapter cityAdapter;
    private AddressDetailAdapter countyAdapter;

    private int provinceIndex = 0;
    private int cityIndex = 0;
    private int countyIndex = 0;

    private void initViews() {
        provinceList = rootView.findViewById(R.id.address_detail_province);
        cityList = rootView.findViewById(R.id.address_detail_city);
        countyList = rootView.findViewById(R.id.address_detail_county);
    }

    /**
     * Walks every province, city and county looking for an id equal to cityId, which may be a city
     * id or a county id. The loop writes provinceIndex and cityIndex as it goes, so on a match
     * they already hold the hit's position. A city match sets countyIndex to 0 and a county match
     * sets it to k. For example, a match on zero-based county 2 of city 1 of province 3 leaves 3,
     * 1, 2. A null id leaves all three indexes unchanged.
     */
    private void selectAddress(String cityId) {
        if (cityId != null) {
            for (int i = 0; i < RegionData.getRegions().size(); i++) {
                provinceIndex = i;
                for (int j = 0; j < RegionData.getRegions().get(i).getCityList().size(); j++) {
                    cityIndex = j;
                    if (cityId.equals(RegionData.getRegions().get(i).getCityList().get(j).getId())) {
                        countyIndex = 0;
                        return;
                    }
                    for (int k = 0; k < RegionData.getRegions().get(i).getCityList().get(j).getCountyList().size(); k++) {
                        if (cityId.equals(RegionData.getRegions().get(i).getCityList().get(j).getCountyList().get(k).getId())) {
                            countyIndex = k;
                            return;
                        }
                    }
                }
            }
            // No match: the loop left the last province and city positions in place, so both are
            // put back to 0; countyIndex is left as it was.
            provinceIndex = 0;
            cityIndex = 0;
        }
    }

    private void bindListeners() {
        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new province invalidates the old city and county choice, so both drop to 0 and
                // the two right-hand columns are refilled for the first city of this province.
                provinceIndex = position;
                cityIndex = 0;
                countyIndex = 0;
                provinceAdapter.setSelectedPosition(provinceIndex);
                cityAdapter.setAddresses(RegionData.getCityNames(RegionData.getRegions(), provinceIndex));
                countyAdapter.setAddresses(RegionData.getDistrictNames(RegionData.getRegions(), provinceIndex, cityIndex));
            }
        });

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityIndex = position;
                countyIndex = 0;
                cityAdapter.setSelectedPosition(cityIndex);
                String[] counties = RegionData.getDistrictNames(RegionData.getRegions(), provinceIndex, cityIndex);
                // A city with no counties is itself the final choice, so its id is returned at
                // once instead of showing an empty county column.
                if (counties.length == 0) {
                    Intent data = new Intent();
                    data.putExtra("id", RegionData.getRegions().get(provinceIndex).getCityList().get(cityIndex).getId());
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    countyAdapter.setAddresses(counties);
                }
            }
        });

        countyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                countyIndex = position;
                countyAdapter.setSelectedPosition(countyIndex);

                Intent data = new Intent();
                data.putExtra("id", RegionData.getRegions().get(provinceIndex).getCityList().get(cityIndex).getCountyList().get(countyIndex).getId());
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_address_detail, container, false);
        AutoLayoutConifg.getInstance().useDeviceSize();


        // Listeners are bound before the adapters exist; they only read the adapter fields on a
        // tap, by which time the code below has assigned them.
        initViews();
        bindListeners();

        // The lookup must run before the adapters are built, because each adapter's content and
        // selected row come from the indexes it sets.
        selectAddress(getActivity().getIntent().getStringExtra("address"));

        provinceAdapter = new AddressDetailAdapter(RegionData.getProvinceNames(RegionData.getRegions()));
        provinceList.setAdapter(provinceAdapter);
        provinceAdapter.setSelectedPosition(provinceIndex);

        cityAdapter = new AddressDetailAdapter(RegionData.getCityNames(RegionData.getRegions(), provinceIndex));
        cityList.setAdapter(cityAdapter);
        cityAdapter.setSelectedPosition(cityIndex);

        countyAdapter = new AddressDetailAdapter(RegionData.getDistrictNames(RegionData.getRegions(), provinceIndex, cityIndex));
        countyList.setAdapter(countyAdapter);
        countyAdapter.setSelectedPosition(countyIndex);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

}
