/*
 * Shows the paths in a dialog that slides up from the bottom, listed by file name, and marks the
 * entry at the given index. Tapping any other entry broadcasts action "xk.core.news" with that
 * position and closes the dialog. The list is scrolled so the current entry sits up to two rows
 * below the top.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import yyc.xk.core.R;

public class PlayListDialog {
    Context context;
    //播放列表
    List<String> paths;
    View contentView;
    ListView listView;
    /**
     * Index of the playing entry: the click listener compares taps against it, and the adapter
     * receives it to highlight that row.
     */
    int currentIndex=0;
    public void showPlayList(Context context,List<String> paths,int index){
        this.context=context;
        this.paths=paths;
        this.currentIndex=index;

        final Dialog dialog = new Dialog(context, R.style.DialogTheme);
        contentView =View.inflate(context,R.layout.play_list_dialog, null);
        dialog.setContentView(contentView);
        listView=contentView.findViewById(R.id.播放列表);
        PlayListAdapter adapter = new PlayListAdapter(this.context,R.layout.item_play_list, this.paths,this.currentIndex);
        listView.setAdapter(adapter);

        // Scroll target is two rows above the current entry, clamped to the start of the list:
        // index 5 gives 3, index 1 gives -1 and then 0, and index 0 gives 0.
        int selectIndex=index-2;
        if(selectIndex < 0) selectIndex=index-1;
        if(selectIndex < 0) selectIndex=0;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // A tap on the entry that is already playing does nothing and leaves the dialog
                // open.
                if (position != currentIndex){
                    Intent intent = new Intent();
                    intent.setAction("xk.core.news");
                    intent.putExtra("类型", "播放跳转");
                    // The receiver gets the tapped position, which is an index into the same paths
                    // list.
                    intent.putExtra("播放项", position);
                    PlayListDialog.this.context.sendBroadcast(intent);
                    dialog.dismiss();
                }
            }
        });
        listView.setSelection(selectIndex);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);//从下边弹出
        window.setWindowAnimations( R.style.main_menu_animStyle);//添加动画样式
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

    }


    class PlayListAdapter extends ArrayAdapter<String> {
        private int layoutResId;
        int selectedIndex;

        public PlayListAdapter(Context context, int resource,List<String> paths,int currentIndex) {
            super(context, resource, paths);
            selectedIndex=currentIndex;
            layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String  path = getItem(position);
            // A new row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            TextView pathTv = view.findViewById(R.id.播放列表文本);
            ImageView img = view.findViewById(R.id.播放列表图标);

            // Only the last path segment is shown, so "/a/b/clip.mp4" is listed as "clip.mp4".
            File file=new File(path);
            pathTv.setText(file.getName());

            // The playing row shows its icon and blue text; every other row hides the icon and
            // uses white text.
            if(selectedIndex == position) {
                img.setVisibility(View.VISIBLE);
                pathTv.setTextColor(0xFF00CEFF);
            }
            else {
                img.setVisibility(View.GONE);
                pathTv.setTextColor(0xFFFFFFFF);
           }
            return view;
        }

    }

}
