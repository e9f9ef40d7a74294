/*
 * Lists saved recordings in a three-column grid and opens a detail screen for a tapped video. The
 * items list is one shared object: the adapter is built on it, the span lookup reads it by
 * position, and refreshVideos refills it in place. On resume the list is reloaded only when
 * VideoStorage reports a change, and the reload clears that flag.
 */
package com.solrorel.recorder.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrorel.recorder.R;
import com.solrorel.recorder.ui.VideoDetailActivity;
import com.solrorel.recorder.ui.adapter.VideoListAdapter;
import com.solrorel.recorder.util.DeviceUtils;
import com.solrorel.recorder.util.Logger;
import com.solrorel.recorder.util.VideoStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReviewFragment extends Fragment {

    private final String logTag = "ReviewFrament";
    private RecyclerView recyclerView;

    private VideoListAdapter adapter;

    /**
     * Refilled in place rather than replaced, so the adapter and the span lookup keep seeing the
     * same list.
     */
    private List<Object> items = new ArrayList<>();

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_videos);

        adapter = new VideoListAdapter(items);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        // Positions index items directly, so items must match what the adapter shows; with three
        // columns a String entry gets span 3 and every other entry span 1, which gives three
        // videos per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // String entries take the whole row
                return items.get(position) instanceof String ? 3 : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // clickListener is a field initializer, so it is already set by the time onCreateView
        // reaches here.
        adapter.setOnItemClickListener(clickListener);
    }

    private VideoListAdapter.OnVideoClickListener clickListener = new VideoListAdapter.OnVideoClickListener() {

        @Override
        public void onVideoClick(File videoFile) {
            DeviceUtils.trackEvent("视频浏览页", "点击视频", null);
            Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
            // The detail screen receives the absolute path under the key videoPath, and request
            // code 1 is sent with it.
            intent.putExtra("videoPath", videoFile.getAbsolutePath());
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Needs the adapter set by onCreateView; resetting the flag makes later resumes skip the
     * reload until storage reports a change again.
     */
    public void refreshVideos() {
        items.clear();
        items.addAll(VideoStorage.listVideosSorted());
        adapter.updateItems(items);
        VideoStorage.setVideoListChanged(false);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.debug(logTag, "====ReviewFrament has been recycled!");
    }

    @Override
    public void onAttach(Context context) {
        Logger.debug(logTag, "ReviewFrament  onAttach ");
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(logTag, "ReviewFrament onCreateView");
        View view = inflater.inflate(R.layout.fragment_review, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDetach() {
        Logger.debug(logTag, "ReviewFrament  onDetach ");
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (VideoStorage.isVideoListChanged()) {
            Logger.debug(logTag, "needrefreshVideos");
            refreshVideos();
        }
        Logger.info(logTag, "ReviewFrament  onResume ");
    }

}
