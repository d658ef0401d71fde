/*
 * Shows one page of emoticons in a grid, chosen by the "page" argument, along with a delete
 * button. Tapping an icon turns its grid position into a global face index and passes that face to
 * the host screen, which is an AdvisoryActivity or a ChatActivity. The button asks the same host
 * to delete a face. Any other host ignores both actions.
 */
package com.albedex.apps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.albedex.apps.R;
import com.albedex.apps.activity.AdvisoryActivity;
import com.albedex.apps.activity.ChatActivity;
import com.albedex.apps.bean.FaceDatas;
import com.albedex.apps.common.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaceFragment extends BaseFragment {
	
	@ViewInject(R.id.advisory_face_gv)
	GridView mGridView;
    @ViewInject(R.id.advisory_face_del_btn)
    Button mButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_face_gridview, container, false);
		ViewUtils.inject(this,v);
		init();
		return v;
	}

	private void init() {
		//获取上一个页面的参数
		final int page = getArguments().getInt("page");
		
		ArrayList<HashMap<String,Object>> faceList=new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> faceMap;

        List<FaceDatas.Face> faceDatas = FaceDatas.getDataByPage(page);

		for(FaceDatas.Face face : faceDatas){
			faceMap = new HashMap<>();
			// Each icon name is looked up as a mipmap resource in the app's own package.
			// getIdentifier returns 0 when no such resource exists.
			faceMap.put("face_item_iv", getResources().getIdentifier(face.getIcon(), "mipmap", getActivity().getPackageName()));
			faceList.add(faceMap);
		}

		//表情列项适配器
        SimpleAdapter faceItem=new SimpleAdapter(
                getActivity(), //请求获取数据的上下文
                faceList, //数据来源
                R.layout.gridview_item_face, //列表项布局文件，注意不是使用系统的
                new String[]{"face_item_iv"},
                new int[]{R.id.face_item_iv}
        );
        //绑定适配器
        mGridView.setAdapter(faceItem);

		//添加表情
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Adds the grid position to the index of the page's first face: position 3 on page
				// 1 is face 3, and on page 2 it is PAGESIZE + 3.
				FaceDatas.Face face = FaceDatas.getFaceByPosition((page - 1) * FaceDatas.PAGESIZE + position);
				
				// The host type is checked so the same fragment can serve both chat screens; each
				// gets the chosen face through its own setSendEditTextByFace.
				if(getActivity() instanceof AdvisoryActivity){
					AdvisoryActivity activity = (AdvisoryActivity) getActivity();
					activity.setSendEditTextByFace(face);
				}else if(getActivity() instanceof ChatActivity){
					ChatActivity activity = (ChatActivity) getActivity();
					activity.setSendEditTextByFace(face);
				}
				
			}
		});




        // The delete request goes to the host in the same way, so the host decides what is removed
        // from its input.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除表情
                if(getActivity() instanceof AdvisoryActivity){
                    AdvisoryActivity activity = (AdvisoryActivity) getActivity();
                    activity.delFace();
                }else if(getActivity() instanceof ChatActivity){
                    ((ChatActivity) getActivity()).delFace();
                }
            }
        });
		
	}


}
