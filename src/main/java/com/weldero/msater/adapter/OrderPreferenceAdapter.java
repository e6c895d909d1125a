/*
 * Builds the list of collapsible filter sections for an order-preference screen: skill-category
 * sections come first, followed by a city section, an area section and a sort section, which are
 * always the last three. buildItems copies the source categories into new Skills objects and sets
 * each item's isSelect flag ("1" or "0") from '#'-joined ID strings. getView renders each section
 * through a nested GridAdapter, changes those flags in place when a cell is tapped, and then
 * rebuilds the grid. The getters turn the flags back into '#'-joined strings. Several methods find
 * the trailing sections by their offset from getCount(), so that order must not change.
 */
package com.weldero.msater.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.base.BaseApplication;
import com.weldero.msater.bean.skill.Skills;
import com.weldero.msater.bean.skill.SkillsList;
import com.weldero.msater.utils.region.RegionData;
import com.weldero.msater.view.scroll.ScrollGridView;
import com.zhy.autolayout.AutoLinearLayout;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class OrderPreferenceAdapter extends BaseAdapter {
	/**
	 * Sections as displayed. The skill sections fill the range up to getCount()-4, followed by
	 * city at getCount()-3, area at getCount()-2 and sort at getCount()-1. Click handlers change
	 * these objects in place.
	 */
	private List<SkillsList> groups;
	/**
	 * Input categories. buildItems only reads them and copies their id and title into new Skills
	 * objects, so flag changes never reach this list.
	 */
	private List<SkillsList> sourceGroups;
	/**
	 * Notified only when the second cell of the city section is tapped.
	 */
	private SelectionListener listener;
	/**
	 * '#'-separated skill IDs that are preselected; null means none. Like the two fields below, it
	 * is read only by buildItems, which runs from the constructor.
	 */
	private String selectedSkills;
	private String selectedAreas;
	/**
	 * "1" preselects the publish-time option and "2" the nearest option. Any other value, or null,
	 * leaves both unselected.
	 */
	private String sortType;
	
	public interface SelectionListener{
		public void onSelectionChanged();
	}
	
	/**
	 * Builds groups immediately, so getCount() and the getters work as soon as the adapter exists.
	 */
	public OrderPreferenceAdapter(List<SkillsList> skills, SelectionListener listener,
			String selectedSkills, String selectedAreas, String sortType) {
		this.sourceGroups = skills;
		this.listener = listener;
		this.selectedSkills = selectedSkills;
		this.selectedAreas = selectedAreas;
		this.sortType = sortType;
		buildItems();
	}
	
	/**
	 * Exact-match linear search. For example, data "12" against ["3","12"] returns true. A null
	 * data throws NullPointerException.
	 */
	private boolean containsValue(String data, String[] list) {
        for (int i = 0; i < list.length; i++) {
            if (data.equals(list[i])) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Rebuilds groups from scratch. Selection flags set through the UI before a rebuild are lost.
	 */
	private void buildItems() {
		groups = new ArrayList<SkillsList>();
		// A logged-in user only sees skills whose IDs appear in their profile's skills string, for
		// example "3#7" split into ["3","7"].
		if (BaseApplication.loggedIn) {
			String[] skillsIDs = BaseApplication.currentUser.getSkills()
					.split("#");
			// Skills category
			for (int i = 0; i < sourceGroups.size(); i++) {
				SkillsList group = new SkillsList();
				group.setId(sourceGroups.get(i).getId());
				group.setCatName(sourceGroups.get(i).getCatName());
				List<Skills> items = new ArrayList<Skills>();

				// placeholder item for the "all" option
				items.add(new Skills());
				// Counts the preselected items. When it equals the number of real items (size
				// minus the placeholder), the "all" placeholder is flagged too. For example, 3
				// items that are all preselected gives count 3 and size 4, so the placeholder
				// becomes "1".
				int count = 0;
				for (int j = 0; j < sourceGroups.get(i).getSkillsList().size(); j++) {
					// An item is added once for each matching profile ID, so a duplicated ID in
					// the profile string adds the item twice.
					for (int k = 0; k < skillsIDs.length; k++) {
						if (sourceGroups.get(i).getSkillsList().get(j).getId()
								.equals(skillsIDs[k])) {
							Skills item = new Skills();
							item.setId(sourceGroups.get(i).getSkillsList()
									.get(j).getId());
							item.setTitle(sourceGroups.get(i).getSkillsList()
									.get(j).getTitle());

							if (selectedSkills != null) {
								if (!containsValue(sourceGroups.get(i)
										.getSkillsList().get(j).getId(),
										selectedSkills.split("#")))
									item.setIsSelect("0");
								else {
									item.setIsSelect("1");
									count++;
								}
							} else
								item.setIsSelect("0");
							items.add(item);
						}
					}
				}
				if (count == items.size() - 1)
					items.get(0).setIsSelect("1");
				group.setSkillsList(items);
				// Drops a category where the user has none of its skills, because only the
				// placeholder would remain.
				if (items.size() != 1)
					groups.add(group);
			}
		} else {
			// When not logged in, every skill of every category is included and no category is
			// dropped. A category with no skills still gets its placeholder flagged, because 0
			// equals 0.
			for (int i = 0; i < sourceGroups.size(); i++) {
				SkillsList group = new SkillsList();
				group.setId(sourceGroups.get(i).getId());
				group.setCatName(sourceGroups.get(i).getCatName());
				List<Skills> items = new ArrayList<Skills>();

				// placeholder item for the "all" option
				items.add(new Skills());
				int count = 0;
				for (int j = 0; j < sourceGroups.get(i).getSkillsList().size(); j++) {
					Skills item = new Skills();
					item.setId(sourceGroups.get(i).getSkillsList().get(j)
							.getId());
					item.setTitle(sourceGroups.get(i).getSkillsList().get(j)
							.getTitle());
					if (selectedSkills != null) {
						if (!containsValue(sourceGroups.get(i).getSkillsList()
								.get(j).getId(), selectedSkills.split("#")))
							item.setIsSelect("0");
						else {
							item.setIsSelect("1");
							count++;
						}
					} else
						item.setIsSelect("0");
					items.add(item);
				}
				if (count == items.size() - 1)
					items.get(0).setIsSelect("1");
				group.setSkillsList(items);
				groups.add(group);
			}
		}
		// City name
		SkillsList group = new SkillsList();
		// City section. Item 0 carries the city name as its title. The blank item after it has a
		// null title, so GridAdapter draws it as the option layout, and tapping it calls the
		// listener. Because item 0 has a title, clicks here skip the "all" logic.
		group.setCatName("选择城市");
		List<Skills> items = new ArrayList<Skills>();
		Skills item = new Skills();
		item.setTitle(BaseApplication.defaultCity);
		items.add(item);
		items.add(new Skills());
		group.setSkillsList(items);
		groups.add(group);
		// Area
		SkillsList group2 = new SkillsList();
		group2.setCatName("选择区域");
		// loadAreas always puts a placeholder at index 0, so this section gets "all" handling like
		// the skill sections.
		group2.setSkillsList(loadAreas());
		if (selectedAreas != null) {
			String[] items3 = selectedAreas.split("#");
			int count = 0;
			// Starts at 1 to skip the placeholder. The null-id check guards against items that
			// have no id.
			for (int i = 1; i < group2.getSkillsList().size(); i++) {
				for (int j = 0; j < items3.length; j++) {
					if (group2.getSkillsList().get(i).getId() != null)
						if (group2.getSkillsList().get(i).getId()
								.equals(items3[j])) {
							group2.getSkillsList().get(i).setIsSelect("1");
							count++;
						}
				}
			}
			// All counties preselected means "all" is flagged. If the city was not found, the list
			// holds only the placeholder, so 0 == 0 flags it as well.
			if (count == group2.getSkillsList().size() - 1)
				group2.getSkillsList().get(0).setIsSelect("1");
		}
		groups.add(group2);
		// sort
		SkillsList group3 = new SkillsList();
		// Sort section with two titled options that act as a radio pair in the click handler.
		// getSortOrder reads them back by index.
		group3.setCatName("排序");
		List<Skills> items2 = new ArrayList<Skills>();
		Skills item2 = new Skills();
		item2.setTitle("发布时间");
		if (sortType != null)
			if (sortType.equals("1"))
				item2.setIsSelect("1");
			else
				item2.setIsSelect("0");
		else
			item2.setIsSelect("0");
		items2.add(item2);
		Skills item3 = new Skills();
		item3.setTitle("离我最近");
		if (sortType != null)
			if (sortType.equals("2"))
				item3.setIsSelect("1");
			else
				item3.setIsSelect("0");
		else
			item3.setIsSelect("0");
		items2.add(item3);
		group3.setSkillsList(items2);
		groups.add(group3);
	}

	/**
	 * Finds the first city whose name equals BaseApplication.defaultCity and returns a placeholder
	 * followed by one item per county. If no city matches, only the placeholder is returned. A
	 * null defaultCity throws at the equals call.
	 */
	private List<Skills> loadAreas() {
		List<Skills> areas = new ArrayList<Skills>();
		areas.add(new Skills());
		int i = 0;
		for (int p = 0; p < RegionData.getRegions().size(); p++) {
			for (int c = 0; c < RegionData.getRegions().get(p).getCityList()
					.size(); c++) {
				if (BaseApplication.defaultCity.equals(RegionData.getRegions()
						.get(p).getCityList().get(c).getName())) {
					for (i = 0; i < RegionData.getRegions().get(p)
							.getCityList().get(c).getCountyList().size(); i++) {
						Skills item = new Skills();
						item.setId(RegionData.getRegions().get(p).getCityList()
								.get(c).getCountyList().get(i).getId());
						item.setTitle(RegionData.getRegions().get(p)
								.getCityList().get(c).getCountyList().get(i)
								.getName());
						areas.add(item);
					}
					// Returns at the first matching city, so later cities with the same name are
					// ignored.
					return areas;
				}
			}
		}
		return areas;
	}
	
	/**
	 * Clears the seed strings and every flag in all groups except the last one: the loop stops at
	 * size()-1, so the sort section keeps its current choice. Groups are not rebuilt, so the seed
	 * strings matter only to buildItems.
	 */
	public void clearSelection() {
		selectedSkills = null;
		selectedAreas = null;
		sortType = null;
		for (int group = 0; group < groups.size() - 1; group++) {
			for (int position = 0; position < groups.get(group)
					.getSkillsList().size(); position++)
				groups.get(group).getSkillsList().get(position)
						.setIsSelect("0");
		}
		notifyDataSetChanged();
	}

	/**
	 * Updates the city title in place and replaces the area items with a fresh list, which drops
	 * any area selections. It depends on city and area staying at getCount()-3 and getCount()-2.
	 */
	public void refreshAreas() {
		groups.get(getCount() - 3).getSkillsList().get(0)
				.setTitle(BaseApplication.defaultCity);
		groups.get(getCount() - 2).setSkillsList(loadAreas());
		notifyDataSetChanged();
	}

	/**
	 * Walks every section except the last three, starting each at index 1 to skip the placeholder,
	 * and joins the IDs of items flagged "1". For example, selecting ids 3 and 7 gives "3#7". It
	 * returns null when nothing is selected. Tapping "all" flags every item, so every ID is then
	 * included.
	 */
	public String getSelectedSkills() {
		String skills = null;
		for (int i = 0; i < groups.size() - 3; i++) {
			for (int j = 1; j < groups.get(i).getSkillsList().size(); j++) {
				if (groups.get(i).getSkillsList().get(j).getIsSelect() != null)
					if (groups.get(i).getSkillsList().get(j).getIsSelect()
							.equals("1")) {
						if (skills == null)
							skills = groups.get(i).getSkillsList().get(j)
									.getId();
						else
							skills = skills
									+ "#"
									+ groups.get(i).getSkillsList().get(j)
											.getId();
					}
			}
		}
		return skills;
	}

	/**
	 * Same join over the area section's real items, also skipping the placeholder at index 0. It
	 * returns null when no area is selected.
	 */
	public String getSelectedAreas() {
		String areas = null;
		for (int i = 1; i < groups.get(getCount() - 2).getSkillsList().size(); i++) {
			if (groups.get(getCount() - 2).getSkillsList().get(i)
					.getIsSelect() != null)
				if (groups.get(getCount() - 2).getSkillsList().get(i)
						.getIsSelect().equals("1")) {
					if (areas == null)
						areas = groups.get(getCount() - 2).getSkillsList()
								.get(i).getId();
					else
						areas = areas
								+ "#"
								+ groups.get(getCount() - 2).getSkillsList()
										.get(i).getId();
				}
		}
		return areas;
	}

	/**
	 * Returns "1" when the first option is selected, "2" when the second is, and "1" when neither
	 * is, so publish time is the default.
	 */
	public String getSortOrder() {
		if (groups.get(getCount() - 1).getSkillsList().get(0).getIsSelect() != null) {
			if (groups.get(getCount() - 1).getSkillsList().get(0)
					.getIsSelect().equals("1"))
				return "1";
		}
		if (groups.get(getCount() - 1).getSkillsList().get(1).getIsSelect() != null)
			if (groups.get(getCount() - 1).getSkillsList().get(1)
					.getIsSelect().equals("1"))
				return "2";
		return "1";
	}

	@Override
	public int getCount() {
		if (groups != null)
			return groups.size();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the row view through its holder. A section is expanded when isShow is "1" and
	 * collapsed when it is "0" or null. A collapsed section shows at most the first 4 items, with
	 * closeIcon visible; an expanded section shows all items, with showIcon visible.
	 */
	@Override
	public View getView(final int groupPosition, View convertView,
			ViewGroup parent) {
		final PreferenceHolder holder;
		View view;
		if (convertView == null) {
			holder = new PreferenceHolder();
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listview_order_preference, null);
			holder.layout = (AutoRelativeLayout) view
					.findViewById(R.id.list_order_perference_layout);
			holder.title = (TextView) view
					.findViewById(R.id.list_order_perference_title);
			holder.closeIcon = (ImageView) view
					.findViewById(R.id.list_order_perference_close);
			holder.showIcon = (ImageView) view
					.findViewById(R.id.list_order_perference_show);
			holder.gridView = (ScrollGridView) view
					.findViewById(R.id.list_order_perference_gridview);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (PreferenceHolder) view.getTag();
		}
		holder.title.setText(groups.get(groupPosition).getCatName());
		if (groups.get(groupPosition).getIsShow() != null) {
			if (groups.get(groupPosition).getIsShow().equals("1")) {
				holder.showIcon.setVisibility(View.VISIBLE);
				holder.closeIcon.setVisibility(View.GONE);
				holder.gridView
						.setAdapter(new GridAdapter(groups.get(groupPosition)
								.getSkillsList()));
			} else {
				holder.showIcon.setVisibility(View.GONE);
				holder.closeIcon.setVisibility(View.VISIBLE);
				if (groups.get(groupPosition).getSkillsList().size() > 4)
					holder.gridView.setAdapter(new GridAdapter(groups.get(
							groupPosition).getSkillsList().subList(0, 4)));
				else
					holder.gridView.setAdapter(new GridAdapter(groups.get(
							groupPosition).getSkillsList()));
			}
		} else {
			if (groups.get(groupPosition).getSkillsList().size() > 4) {
				holder.showIcon.setVisibility(View.GONE);
				holder.closeIcon.setVisibility(View.VISIBLE);
				holder.gridView.setAdapter(new GridAdapter(groups.get(
						groupPosition).getSkillsList().subList(0, 4)));
			} else {
				holder.showIcon.setVisibility(View.GONE);
				holder.closeIcon.setVisibility(View.VISIBLE);
				holder.gridView
						.setAdapter(new GridAdapter(groups.get(groupPosition)
								.getSkillsList()));
			}
		}
		// The header click flips isShow and swaps the grid adapter directly instead of calling
		// notifyDataSetChanged. A null isShow counts as collapsed, so the first tap expands the
		// section.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groups.get(groupPosition).getIsShow() != null)
					if (groups.get(groupPosition).getIsShow().equals("1")) {
						groups.get(groupPosition).setIsShow("0");
						if (groups.get(groupPosition).getSkillsList().size() > 4)
							holder.gridView.setAdapter(new GridAdapter(groups
									.get(groupPosition).getSkillsList()
									.subList(0, 4)));
						else
							holder.gridView.setAdapter(new GridAdapter(groups
									.get(groupPosition).getSkillsList()));
						holder.showIcon.setVisibility(View.GONE);
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						groups.get(groupPosition).setIsShow("1");
						holder.gridView.setAdapter(new GridAdapter(groups.get(
								groupPosition).getSkillsList()));
						holder.showIcon.setVisibility(View.VISIBLE);
						holder.closeIcon.setVisibility(View.GONE);
					}
				else {
					groups.get(groupPosition).setIsShow("1");
					holder.gridView.setAdapter(new GridAdapter(groups.get(
							groupPosition).getSkillsList()));
					holder.showIcon.setVisibility(View.VISIBLE);
					holder.closeIcon.setVisibility(View.GONE);
				}
			}
		});
		// position indexes the full items list directly, because the collapsed grid uses
		// subList(0, 4), whose indices match the full list.
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// A null title at index 0 marks a section that has an "all" placeholder, which is
				// true of the skill sections and the area section.
				if (groups.get(groupPosition).getSkillsList().get(0).getTitle() == null) {
					// Tapping "all" clears every flag when it is already selected. Otherwise it
					// sets every flag, including its own, to "1".
					if (position == 0) {
						if (groups.get(groupPosition).getSkillsList().get(0)
								.getIsSelect() != null) {
							if (groups.get(groupPosition).getSkillsList()
									.get(0).getIsSelect().equals("1")) {
								for (int i = 0; i < groups.get(groupPosition)
										.getSkillsList().size(); i++)
									groups.get(groupPosition).getSkillsList()
											.get(i).setIsSelect("0");
							} else {
								for (int i = 0; i < groups.get(groupPosition)
										.getSkillsList().size(); i++)
									groups.get(groupPosition).getSkillsList()
											.get(i).setIsSelect("1");
							}
						} else {
							for (int i = 0; i < groups.get(groupPosition)
									.getSkillsList().size(); i++)
								groups.get(groupPosition).getSkillsList()
										.get(i).setIsSelect("1");
						}
					} else {
						// Deselecting an item also clears "all". Selecting one sets only that
						// item; the check below decides whether "all" should follow.
						if (groups.get(groupPosition).getSkillsList()
								.get(position).getIsSelect() != null) {
							if (groups.get(groupPosition).getSkillsList()
									.get(position).getIsSelect().equals("1")) {
								groups.get(groupPosition).getSkillsList()
										.get(0).setIsSelect("0");
								groups.get(groupPosition).getSkillsList()
										.get(position).setIsSelect("0");
							} else
								groups.get(groupPosition).getSkillsList()
										.get(position).setIsSelect("1");
						} else {
							groups.get(groupPosition).getSkillsList()
									.get(position).setIsSelect("1");
						}
						// count drops to 0 as soon as any real item is "0" or null. For example,
						// with 3 items all flagged "1", count stays 1 and "all" is set.
						int count = 1;
						for (int i = 1; i < groups.get(groupPosition)
								.getSkillsList().size(); i++)
							if (groups.get(groupPosition).getSkillsList()
									.get(i).getIsSelect() != null) {
								if (groups.get(groupPosition).getSkillsList()
										.get(i).getIsSelect().equals("0"))
									count = 0;
							} else
								count = 0;
						if (count != 0)
							groups.get(groupPosition).getSkillsList().get(0)
									.setIsSelect("1");
					}
				} else {
					// Radio behaviour for the sort section: a tap selects the tapped option and
					// clears the other. Tapping the option that is already selected changes
					// nothing.
					if(groupPosition == getCount() - 1) {
						if (position == 0) {
							if (groups.get(groupPosition).getSkillsList()
									.get(0).getIsSelect() != null) {
								if (groups.get(groupPosition).getSkillsList()
										.get(0).getIsSelect().equals("0")) {
									groups.get(groupPosition).getSkillsList()
											.get(0).setIsSelect("1");
									groups.get(groupPosition).getSkillsList()
											.get(1).setIsSelect("0");
								}
							} else {
								groups.get(groupPosition).getSkillsList()
										.get(0).setIsSelect("1");
								groups.get(groupPosition).getSkillsList()
										.get(1).setIsSelect("0");
							}
						} else {
							if (groups.get(groupPosition).getSkillsList()
									.get(1).getIsSelect() != null) {
								if (groups.get(groupPosition).getSkillsList()
										.get(1).getIsSelect().equals("0")) {
									groups.get(groupPosition).getSkillsList()
											.get(0).setIsSelect("0");
									groups.get(groupPosition).getSkillsList()
											.get(1).setIsSelect("1");
								}
							} else {
								groups.get(groupPosition).getSkillsList()
										.get(0).setIsSelect("0");
								groups.get(groupPosition).getSkillsList()
										.get(1).setIsSelect("1");
							}
						}
					} else if(groupPosition == getCount() - 3) {
						if(position == 1)
							listener.onSelectionChanged();
					} else {
						if (groups.get(groupPosition).getSkillsList()
								.get(position).getIsSelect() != null) {
							if (groups.get(groupPosition).getSkillsList()
									.get(position).getIsSelect().equals("1"))
								groups.get(groupPosition).getSkillsList()
										.get(position).setIsSelect("0");
							else
								groups.get(groupPosition).getSkillsList()
										.get(position).setIsSelect("1");
						} else {
							groups.get(groupPosition).getSkillsList()
									.get(position).setIsSelect("1");
						}
					}
				}
				// Rebuilds the grid so the changed flags are drawn, using the same
				// collapsed/expanded rule as getView.
				if (groups.get(groupPosition).getIsShow() != null) {
					if (groups.get(groupPosition).getIsShow().equals("1"))
						holder.gridView.setAdapter(new GridAdapter(groups.get(
								groupPosition).getSkillsList()));
					else {
						if (groups.get(groupPosition).getSkillsList().size() > 4)
							holder.gridView.setAdapter(new GridAdapter(groups
									.get(groupPosition).getSkillsList()
									.subList(0, 4)));
						else
							holder.gridView.setAdapter(new GridAdapter(groups
									.get(groupPosition).getSkillsList()));
					}
				} else {
					if (groups.get(groupPosition).getSkillsList().size() > 4)
						holder.gridView.setAdapter(new GridAdapter(groups.get(
								groupPosition).getSkillsList().subList(0, 4)));
					else
						holder.gridView.setAdapter(new GridAdapter(groups.get(
								groupPosition).getSkillsList()));
				}
			}
		});
		return view;
	}
	
	/**
	 * Views of one section row, cached in the row's tag for reuse.
	 */
	class PreferenceHolder {
		AutoRelativeLayout layout;
		TextView title;
		ImageView closeIcon;
		ImageView showIcon;
		ScrollGridView gridView;
	}
	
	class GridItemHolder {
		TextView label;
		AutoLinearLayout optionLayout;
	}
	
	/**
	 * Renders one section's cells. It holds the same Skills objects as groups (a subList is a view
	 * of the list), so flags changed by the click handler appear on the next rebuild.
	 */
	class GridAdapter extends BaseAdapter {
		private List<Skills> items;
		
		public GridAdapter(List<Skills> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			if(items != null)
				return items.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemHolder holder;
			View view;
			if(convertView == null) {
				holder = new GridItemHolder();
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_order_type_item, null);
				holder.label = (TextView) view.findViewById(R.id.grid_order_type_item);
				holder.optionLayout = (AutoLinearLayout) view.findViewById(R.id.grid_order_type_layout);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (GridItemHolder) view.getTag();
			}
			// Three display cases. The placeholder at index 0 shows the text label. A null title
			// at any other index shows optionLayout instead of the label, which is the city
			// section's blank cell. Otherwise the item's own title is shown.
			if (position == 0 && items.get(position).getTitle() == null) {
				holder.label.setVisibility(View.VISIBLE);
				holder.optionLayout.setVisibility(View.GONE);
				holder.label.setText("全部");
			} else if (position != 0 && items.get(position).getTitle() == null) {
				holder.label.setVisibility(View.GONE);
				holder.optionLayout.setVisibility(View.VISIBLE);
			} else {
				holder.label.setVisibility(View.VISIBLE);
				holder.optionLayout.setVisibility(View.GONE);
				holder.label.setText(items.get(position).getTitle());
			}
			// A titled first item (the city and sort sections) highlights each cell by its own
			// flag. Otherwise, a selected "all" placeholder highlights every cell. City items
			// never get a flag set, so they always draw as normal.
			if (items.get(0).getTitle() != null) {
				if (items.get(position).getIsSelect() != null) {
					if (items.get(position).getIsSelect().equals("1")) {
						holder.label
								.setBackgroundResource(R.drawable.grid_order_type_item_select);
						holder.label.setTextColor(0xFFFF6700);
					} else {
						holder.label
								.setBackgroundResource(R.drawable.grid_order_type_item_normal);
						holder.label.setTextColor(0xFF222222);
					}
				} else {
					holder.label
							.setBackgroundResource(R.drawable.grid_order_type_item_normal);
					holder.label.setTextColor(0xFF222222);
				}
			} else {
				if ((items.get(0).getIsSelect() != null && items.get(0)
						.getIsSelect().equals("1"))
						|| (items.get(position).getIsSelect() != null && items
								.get(position).getIsSelect().equals("1"))) {
					holder.label
							.setBackgroundResource(R.drawable.grid_order_type_item_select);
					holder.label.setTextColor(0xFFFF6700);
				} else {
					holder.label
							.setBackgroundResource(R.drawable.grid_order_type_item_normal);
					holder.label.setTextColor(0xFF222222);
				}
			}
			return view;
		}
		
	}

}
