/*
 * Lists downloadable files, with name, size and type icon, and either a download button or an open
 * button per row. The download button starts FileDownloadActivity with the file's id, name, size
 * and suffix plus odid. The open button builds the local path from CommonTools.getFilePath and
 * opens it through AndroidFileUtil.openFile. Files whose isAdopt is 0 hide the download button and
 * show a pending label instead.
 */
package com.dalratec.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalratec.app.R;
import com.dalratec.app.activity.FileDownloadActivity;
import com.dalratec.app.common.AndroidFileUtil;
import com.dalratec.app.common.CommonTools;
import com.dalratec.app.entity.FileEntity;

import java.util.List;

public class FileListAdapter extends BaseAdapter {

    private List<FileEntity> coll;
   
    private LayoutInflater mInflater;
    
    /**
     * Passed through unchanged to the download screen as the "odid" extra.
     */
    private int odid;  
    private Context ctx;
    
    /**
     * Reassigned on every getView call to the holder of the row being bound.
     */
    public static ViewHolder viewHolder = null;
    public FileListAdapter(){
    	
    }
    public FileListAdapter(Context ctx,List<FileEntity> coll,int odid)  {
        this.ctx = ctx;
        this.coll = coll;
        this.odid = odid;
        mInflater = LayoutInflater.from(ctx);
    }
    
    @Override
    public int getCount() {
        return coll.size();
    }

    @Override
    public Object getItem(int position) {
        return coll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
    	
    	viewHolder = new ViewHolder();
        final FileEntity entity = coll.get(position);
            if(view == null){
            view = mInflater.inflate(R.layout.file_list_item, null);
            viewHolder.itemIv = (ImageView) view.findViewById(R.id.file_list_item_iv);
            viewHolder.itemTv = (TextView) view.findViewById(R.id.file_list_item_tv);
            viewHolder.itemDownload = (Button)view.findViewById(R.id.file_list_item_download);
            viewHolder.sizeTv = (TextView)view.findViewById(R.id.file_list_item_size_tv);
            viewHolder.itemView = (Button) view.findViewById(R.id.file_list_item_view);
            viewHolder.checkPending = (TextView)view.findViewById(R.id.file_list_item_check_pending);
            view.setTag(viewHolder);

        } 
            else{
            	viewHolder = (ViewHolder) view.getTag();
            }
            // a recycled row is bound again to this position's file
            viewHolder.itemTv.setText(entity.getFileName()+"."+entity.getSuffix());
            // The size string is parsed as bytes and throws NumberFormatException if it is not
            // numeric; e.g. 1536 shows "1K", and 3000000 exceeds 1048576 and shows "2.0M", since
            // the division is done in int before widening to double.
            int filesize = Integer.parseInt(entity.getFileSize());
            viewHolder.sizeTv.setText("文件大小:"+filesize/1024+"K");
            if(filesize>1024*1024){
            	 double filesizem = filesize/(1024*1024);
            	 viewHolder.sizeTv.setText("文件大小:"+filesizem+"M");
            }
            
            // The icon is set only for a non-zero resource id; otherwise the ImageView keeps what
            // it showed before.
            Integer suffix = CommonTools.getFileIconByType(entity.getSuffix());
            if(suffix != null && suffix != 0)
            viewHolder.itemIv.setImageResource(suffix);
            
            // A file already on the device gets the open button; a missing file gets the download
            // button.
            if(entity.isExist()){
            	viewHolder.itemView.setVisibility(View.VISIBLE);
            	viewHolder.itemDownload.setVisibility(View.GONE);
            }else{
            	viewHolder.itemView.setVisibility(View.GONE);
            	viewHolder.itemDownload.setVisibility(View.VISIBLE);
            }
            // Runs after the existence check so that review status wins over the download button;
            // the open button is left as set above.
            if(entity.getIsAdopt()!=null && entity.getIsAdopt()==0){//审查中
            	viewHolder.itemDownload.setVisibility(View.GONE);
            	viewHolder.checkPending.setVisibility(View.VISIBLE);
            }else{
            	viewHolder.checkPending.setVisibility(View.GONE);
            }
            
            // Both listeners are set again on each bind so they capture this position's entity.
            viewHolder.itemDownload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ctx,FileDownloadActivity.class);
					
					intent.putExtra("id", entity.getId());
					intent.putExtra("filename", entity.getFileName());
					intent.putExtra("filesize", entity.getFileSize());
					intent.putExtra("suffix", entity.getSuffix());
					intent.putExtra("odid", odid);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
			});
            
            
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The local path uses the same name.suffix form as the row title.
					String path = CommonTools.getFilePath(ctx) + entity.getFileName()+"."+entity.getSuffix();
					ctx.startActivity(AndroidFileUtil.openFile(path));
				}
			});
        
        return view;
    }
    
    
    /**
     * Its fields are private, but the enclosing adapter can still reach them because ViewHolder is
     * an inner class.
     */
    public class ViewHolder {
        
        private ImageView itemIv;
        
        private TextView itemTv,sizeTv,checkPending;
        
        private Button itemDownload,itemView;
        
        
    }
    
    
    
}
