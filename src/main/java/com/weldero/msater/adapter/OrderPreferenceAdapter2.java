/*
 * An Android list adapter for choosing order-preference skills grouped by category, with one row
 * per group and a grid of skills inside each row. The constructor builds a working copy of the
 * source groups: each group gets a synthetic "all" entry at index 0 (no id, no title), and entries
 * whose id is in the given id array are flagged "1". In getView, tapping a row expands or
 * collapses its grid, and tapping a grid item toggles selection under the maxSelectable limit.
 * After each tap, the total is recounted and reported through OrderChangeListener. getSelectedIds
 * and getSelectedNames read the same flags, always skipping index 0.
 */
package com.weldero.msater.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.msater.R;
import com.weldero.msater.bean.skill.Skills;
import com.weldero.msater.bean.skill.SkillsList;
import com.weldero.msater.utils.toast.ToastUtils;
import com.weldero.msater.view.scroll.ScrollGridView;
import com.zhy.autolayout.AutoRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置订单偏好时使用的一级列表适配器
 */

public class OrderPreferenceAdapter2 extends BaseAdapter {
	
	/**
	 * Read only by initGroups; the adapter displays and edits the separate groups copy.
	 */
	private List<SkillsList> sourceGroups;   // 原技能列表
	/**
	 * Working copy built by initGroups; every group in it starts with the synthetic "all" entry,
	 * and its isShow flag ("1" = expanded) is stored here so it survives row recycling.
	 */
	private List<SkillsList> groups;      // 自定义二级列表
	/**
	 * May be null, in which case no entry starts selected.
	 */
	private String [] selectedIds; 
	private Context context;      // 上下文信息
	private OrderChangeListener callback;  // 回调接口
	/**
	 * Number of selected real skills (index 0 excluded); set by initGroups and recomputed from
	 * scratch after every grid tap.
	 */
	private int selectedCount = 0;
	/**
	 * Parsed from a string; a non-numeric or null value makes Integer.parseInt throw
	 * NumberFormatException, so the limit falls back to 2.
	 */
	private int maxSelectable; // 最大可设置的个数
	

	/**
	 * onSelectedCountChanged gets the recounted total; the two visibility methods receive
	 * View.VISIBLE or View.GONE when an entry whose id is "3" or "4" is selected or cleared.
	 */
	public interface OrderChangeListener {
		public void onSelectedCountChanged(int count); 
		public void setType3Visibility(int isVisibility);
		public void setType4Visibility(int isVisibility);
	}
	
	
	/**
	 * 一级列表构造函数
	 * 
	 */
	public OrderPreferenceAdapter2(List<SkillsList> skillsLists,String [] selectedIds,
			OrderChangeListener lis,String maxSelectable,Context context){
		this.sourceGroups = skillsLists;  // 保存list数据
		this.selectedIds = selectedIds; // 保存已经选中的技能id
		this.callback = lis;  // 保存回调接口
		this.context = context;
		try {
			this.maxSelectable = Integer.parseInt(maxSelectable);
		} catch (NumberFormatException e) {
			this.maxSelectable = 2;
		}
		// initGroups runs last and calls the listener, so lis must be non-null and skillsLists
		// must hold at least one group.
		initGroups();
	}
	
	
	// 计算未选中项的个数
	private int countUnselected(int position,List<SkillsList> lists){
		int countUnselect = 0;
		for (int j = 0; j < lists.get(position).getSkillsList().size(); j++) {
			if (lists.get(position).getSkillsList().get(j).getIsSelect() == null || lists.get(position).getSkillsList().get(j).getIsSelect().equals("0")) {
				countUnselect++;
			}
		}
		return countUnselect;
	}
	
	
	// 根据已经选择的技能id，初始化选中状态
	private void initGroups() {
		groups = new ArrayList<>();
		SkillsList skillsList;
		SkillsList skillsList2;
		
		skillsList = new SkillsList();
		// Unlike later groups, only the skills whose ids appear in selectedIds are copied, each
		// already flagged "1".
		skillsList.setId(sourceGroups.get(0).getId());   // 第一项做特殊处理，只保留已选中的技能
		skillsList.setCatName(sourceGroups.get(0).getCatName());
		List<Skills> skills = new ArrayList<>();
		Skills skill = new Skills();   // 自己添加一个全选的项目
		skills.add(skill);
		int selectedItemsCount = 0;  // 已选中的项的个数
		for (int j = 0; j < sourceGroups.get(0).getSkillsList().size(); j++) {
			if (selectedIds == null) {
			}else {   // 当获取了已经选择项的时候
				for (int i = 0; i <selectedIds.length; i++) {
					if (sourceGroups.get(0).getSkillsList().get(j).getId()!=null&&sourceGroups.get(0).getSkillsList().get(j).getId().equals(selectedIds[i])) {
						Skills skills2 = new Skills();
						skills2.setId(sourceGroups.get(0).getSkillsList().get(j).getId());
						skills2.setTitle(sourceGroups.get(0).getSkillsList().get(j).getTitle());
						skills2.setIsSelect("1");
						selectedItemsCount ++;
						selectedCount++;
						skills.add(skills2);
					}
				}
			}
		}
		// skills holds only the "all" entry plus matched entries, so this test holds every time
		// and a kept first group always starts with "all" flagged.
		if (selectedItemsCount == skills.size()-1) {
			skills.get(0).setIsSelect("1");    // 如果已经全部选取，则第0项选中
		}
		
		skillsList.setSkillsList(skills);
		// With no matches the first group would be just the "all" entry, so it is left out and
		// groups then starts with the second source group.
		if (!(skills.size()==1)) {
			groups.add(skillsList);
		}
		// Every skill of these groups is copied, with its title, whether selected or not.
		for (int i = 1; i < sourceGroups.size(); i++) {   // 这里从1开始，第0项已单独处理
			skillsList2 = new SkillsList();
			skillsList2.setId(sourceGroups.get(i).getId());
			skillsList2.setCatName(sourceGroups.get(i).getCatName());
			List<Skills> skills2 = new ArrayList<>();
			Skills skill3 = new Skills();   // 自己添加一个全选的项目
			skills2.add(skill3);
			int selectedItemsCount2 = 0;  // 已选中的项的个数
			for (int j = 0; j < sourceGroups.get(i).getSkillsList().size(); j++) {
				Skills skill2 = new Skills();
				skill2.setId(sourceGroups.get(i).getSkillsList().get(j).getId());
				skill2.setTitle(sourceGroups.get(i).getSkillsList().get(j).getTitle());
				if (selectedIds == null) {
				}else  {   // 当获取了已经选择项的时候
					for (int n = 0; n <selectedIds.length; n++) {
						if (skill2.getId()!=null) {
							if (skill2.getId().equals(selectedIds[n])) {
								skill2.setIsSelect("1");
								selectedItemsCount2 ++;
								selectedCount++;
							}
						}
					}
				}
				skills2.add(skill2);
			}
			// E.g. a group of 3 skills whose ids all appear in selectedIds gives 3 == 4 - 1, so
			// "all" starts flagged.
			if (selectedItemsCount2 == skills2.size()-1) {
				skills2.get(0).setIsSelect("1");    // 如果已经全部选取，则第0项选中
			}
			skillsList2.setSkillsList(skills2);
			
			groups.add(skillsList2);
		}
		// Reports the initial total so the host can show it before any tap.
		callback.onSelectedCountChanged(selectedCount);
	}
	
	/**
	 * 获取当前选中的偏好的ids，以#分隔
	 */
	public String getSelectedIds(){
		// Stays null when nothing is selected, so callers get null rather than an empty string.
		String selectedIds = null;
		for (int i = 0; i < groups.size(); i++) {
			// Starts at 1 so the synthetic "all" entry, which has no id, is never joined in.
			for (int j = 1; j < groups.get(i).getSkillsList().size(); j++) {
				if (groups.get(i).getSkillsList().get(j).getIsSelect() != null) {
					if (groups.get(i).getSkillsList().get(j).getIsSelect().equals("1")) {
						if (selectedIds == null) {
							selectedIds = groups.get(i).getSkillsList().get(j).getId();
						}else {
							selectedIds += "#"+groups.get(i).getSkillsList().get(j).getId();
						}
					}
				}
				
			}
		}
		return selectedIds;
	}
	
	/**
	 * 获取当前选中的偏好的名称，以、分隔
	 */
	public String getSelectedNames(){
		// Same walk as getSelectedIds, joining titles instead of ids; also null when nothing is
		// selected.
		String selectedNames = null;
		for (int i = 0; i < groups.size(); i++) {
			for (int j = 1; j < groups.get(i).getSkillsList().size(); j++) {
				if (groups.get(i).getSkillsList().get(j).getIsSelect() != null) {
					if (groups.get(i).getSkillsList().get(j).getIsSelect().equals("1")) {
						if (selectedNames == null) {
							selectedNames = groups.get(i).getSkillsList().get(j).getTitle();
						}else {
							selectedNames += "、"+groups.get(i).getSkillsList().get(j).getTitle();
						}
					}
				}
				
			}
		}
		return selectedNames;
	}
	

	@Override
	public int getCount() {
		if(groups != null){
			return groups.size();
		}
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 声明当前的holder
		final OrderGroupHolder holder;
		// Standard holder pattern: views are looked up once per inflated row and cached on its
		// tag.
		if (convertView == null) {
			holder = new OrderGroupHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.listview_order_preference, null);
			holder.layout = (AutoRelativeLayout) convertView
					.findViewById(R.id.list_order_perference_layout);
			holder.title = (TextView) convertView
					.findViewById(R.id.list_order_perference_title);
			holder.closeButton = (ImageView) convertView
					.findViewById(R.id.list_order_perference_close);
			holder.showButton = (ImageView) convertView
					.findViewById(R.id.list_order_perference_show);
			holder.gridView = (ScrollGridView) convertView
					.findViewById(R.id.list_order_perference_gridview);
			convertView.setTag(holder);

		} else {
			holder = (OrderGroupHolder) convertView.getTag();
		}
		holder.title.setText(groups.get(position).getCatName());
		
		// Collapsed rows show at most 4 entries, i.e. "all" plus the first 3 skills. subList is a
		// view on the same list, so a grid index maps to the same entry in the group's list.
		if (groups.get(position).getIsShow() != null && groups.get(position).getIsShow().equals("1")) {
			holder.showButton.setVisibility(View.VISIBLE);
			holder.closeButton.setVisibility(View.GONE);
			holder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList()));
		}else {
			holder.showButton.setVisibility(View.GONE);
			holder.closeButton.setVisibility(View.VISIBLE);
			if (groups.get(position).getSkillsList().size() > 4) {
				holder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList().subList(0, 4)));
			}else {
				holder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList()));
			}
		}
		
		// 设置背景布局的点击事件监听，点击切换显示全部技能项或前4项
		final OrderGroupHolder finalHolder = holder;
		// The click flips isShow on the group model and rebuilds the grid adapter, since a
		// recycled row is redrawn from that flag.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					if (groups.get(position).getIsShow() != null && groups.get(position).getIsShow().equals("1")) {
						groups.get(position).setIsShow("0");
						if (groups.get(position).getSkillsList().size() > 4) {
							finalHolder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList().subList(0, 4)));
						}else {
							finalHolder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList()));
						}
						finalHolder.showButton.setVisibility(View.GONE);
						finalHolder.closeButton.setVisibility(View.VISIBLE);
					} else {
						groups.get(position).setIsShow("1");
						finalHolder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList()));
						finalHolder.showButton.setVisibility(View.VISIBLE);
						finalHolder.closeButton.setVisibility(View.GONE);
					}
			}
		});
		
		// position2 indexes the grid's list, which is always a prefix of the group's list, so
		// groups.get(position).getSkillsList().get(position2) is the tapped entry.
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position2, long id) {
				if (position2 == 0) {
					// Tapping a flagged "all" clears every entry in the group, index 0 included;
					// this path needs no limit check.
					if (groups.get(position).getSkillsList().get(0).getIsSelect() != null && groups.get(position).getSkillsList().get(0).getIsSelect().equals("1")) {
						for (int i = 0; i < groups.get(position).getSkillsList().size(); i++) {
							groups.get(position).getSkillsList().get(i).setIsSelect("0");
							// Each cleared entry with id "3" or "4" triggers its own visibility
							// callback.
							if (groups.get(position).getSkillsList().get(i).getId()!=null&&groups.get(position).getSkillsList().get(i).getId().equals("3")) {
								callback.setType3Visibility(View.GONE);
							}else if (groups.get(position).getSkillsList().get(i).getId()!=null&&groups.get(position).getSkillsList().get(i).getId().equals("4")) {
								callback.setType4Visibility(View.GONE);
							}
						}
					}else {
						int countUnselect = countUnselected(position,groups) - 1;
						// countUnselected starts at index 0, so the unselected "all" entry is
						// taken off the count. With a limit of 5, 2 already chosen and a group of
						// "all" plus 3 unchosen skills, the check is 5 >= 2 + 3 and passes.
						if (maxSelectable >= selectedCount + countUnselect) {
							// Flags every entry, including "all" and entries that were already
							// selected.
							for (int i = 0; i < groups.get(position).getSkillsList().size(); i++) {
								groups.get(position).getSkillsList().get(i).setIsSelect("1");
								if (groups.get(position).getSkillsList().get(i).getId()!=null&&groups.get(position).getSkillsList().get(i).getId().equals("3")) {
									callback.setType3Visibility(View.VISIBLE);
								}else if (groups.get(position).getSkillsList().get(i).getId()!=null&&groups.get(position).getSkillsList().get(i).getId().equals("4")) {
									callback.setType4Visibility(View.VISIBLE);
								}
							}
						}else {
							// Nothing changes when the limit would be exceeded; only the toast is
							// shown.
							ToastUtils.show(context, "您当前只能选择"+maxSelectable+"个技能");
						}
					}
					
				}else {
					// Clearing any single skill also clears "all", since the group is no longer
					// fully selected.
					if (groups.get(position).getSkillsList().get(position2).getIsSelect()!= null && groups.get(position).getSkillsList().get(position2).getIsSelect().equals("1")) {
						groups.get(position).getSkillsList().get(0).setIsSelect("0");
						groups.get(position).getSkillsList().get(position2).setIsSelect("0");
						if (groups.get(position).getSkillsList().get(position2).getId()!=null&&groups.get(position).getSkillsList().get(position2).getId().equals("3")) {
							callback.setType3Visibility(View.GONE);
						}else if (groups.get(position).getSkillsList().get(position2).getId()!=null&&groups.get(position).getSkillsList().get(position2).getId().equals("4")) {
							callback.setType4Visibility(View.GONE);
						}
					}else {
						// Selecting one more skill needs room for it; e.g. with limit 2 and 2
						// already chosen, 2 >= 3 fails and the toast is shown.
						if (maxSelectable >= selectedCount + 1) {
							groups.get(position).getSkillsList().get(position2).setIsSelect("1");
							int isAllSelected = 1;
							// Scans entries from index 1; only if every real skill is now flagged
							// is "all" flagged too.
							for (int i = 1; i < groups.get(position).getSkillsList().size(); i++) {
								if (groups.get(position).getSkillsList().get(i).getIsSelect() == null||groups.get(position).getSkillsList().get(i).getIsSelect().equals("0")) {
									isAllSelected = 0;
								}
							}
							if (isAllSelected==0) {
							}else {
								groups.get(position).getSkillsList().get(0).setIsSelect("1");
							}
							if (groups.get(position).getSkillsList().get(position2).getId()!=null&&groups.get(position).getSkillsList().get(position2).getId().equals("3")) {
								callback.setType3Visibility(View.VISIBLE);
							}else if (groups.get(position).getSkillsList().get(position2).getId()!=null&&groups.get(position).getSkillsList().get(position2).getId().equals("4")) {
								callback.setType4Visibility(View.VISIBLE);
							}
						}else {
							ToastUtils.show(context, "您当前只能选择"+maxSelectable+"个技能");
						}
					}
				}
				// Rebuilding the adapter repaints the grid with the new flags while keeping the
				// row's current expanded or collapsed size.
				if (groups.get(position).getIsShow() != null && groups.get(position).getIsShow().equals("1")) {
						finalHolder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList()));
				} else {
						if (groups.get(position).getSkillsList().size() > 4) {
							finalHolder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList().subList(0, 4)));
						}else {
							finalHolder.gridView.setAdapter(new SkillGridAdapter(groups.get(position).getSkillsList()));
						}
				}
				
				// The total is recounted over all groups rather than adjusted by a delta. Bulk
				// "all" taps can change many flags at once, and recounting keeps the total in step
				// with getSelectedIds.
				selectedCount = 0;
				for (int i = 0; i < groups.size(); i++) {
					for (int j = 1; j < groups.get(i).getSkillsList().size(); j++) {
						if (groups.get(i).getSkillsList().get(j).getIsSelect()!= null && groups.get(i).getSkillsList().get(j).getIsSelect().equals("1")) {
							selectedCount++;
						}
					}
				}
				callback.onSelectedCountChanged(selectedCount);
				
			}

		});
		return convertView;
	}
	
	/**
	 * Cached views of one group row, stored on the row's tag.
	 */
	class OrderGroupHolder {
		AutoRelativeLayout layout;
		TextView title;
		ImageView closeButton;
		ImageView showButton;
		ScrollGridView gridView;
	}
	
	/**
	 * Shows a list of skill entries as grid labels; the list may be a full group or its first 4
	 * entries.
	 */
	class SkillGridAdapter extends BaseAdapter {
		public List<Skills> skills;
		
		public SkillGridAdapter(List<Skills> skills) {
			this.skills = skills;
		}
		
		@Override
		public int getCount() {
			if (skills != null) {
				return skills.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return skills.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SkillTypeHolder holder = null;
			if (convertView == null) {
				holder = new SkillTypeHolder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.gridview_skills_type_item, null);
				holder.label = (TextView) convertView
						.findViewById(R.id.grid_skills_type_item);
				convertView.setTag(holder);
			} else {
				holder = (SkillTypeHolder) convertView.getTag();
			}
			
			// An index-0 entry with no title is the synthetic "all" entry and is labelled "全部".
			if (position == 0&&skills.get(position).getTitle() == null) {
				holder.label.setVisibility(View.VISIBLE);
				holder.label.setText("全部");
			}else {
				holder.label.setVisibility(View.VISIBLE);
				holder.label.setText(skills.get(position).getTitle());
			}
			
			// When entry 0 has a title, the list is not headed by the "all" entry, so each label
			// follows only its own flag.
			if (skills.get(0).getTitle() != null) {
				if (skills.get(position).getIsSelect() != null && skills.get(position).getIsSelect().equals("1")) {
					holder.label.setBackgroundResource(R.drawable.grid_order_type_item_select);
					// ARGB colour with full alpha; the unselected branch uses 0xff222222.
					holder.label.setTextColor(0xffff6700);
				}else {
					holder.label.setBackgroundResource(R.drawable.grid_order_type_item_normal);
					holder.label.setTextColor(0xff222222);
				}
			}else {
				// When the list is headed by the "all" entry, a flagged "all" highlights every
				// label in the grid regardless of each entry's own flag.
				if ((skills.get(0).getIsSelect() != null && skills.get(0).getIsSelect().equals("1")) || 
						(skills.get(position).getIsSelect() != null && skills.get(position).getIsSelect().equals("1"))) {
					holder.label.setBackgroundResource(R.drawable.grid_order_type_item_select);
					holder.label.setTextColor(0xffff6700);
				}else {
					holder.label.setBackgroundResource(R.drawable.grid_order_type_item_normal);
					holder.label.setTextColor(0xff222222);
				}
			}
			
			
			return convertView;
		}
		
	}
	
	/**
	 * Cached label of one grid cell, stored on the cell's tag.
	 */
	class SkillTypeHolder {
		TextView label;
	}


}
