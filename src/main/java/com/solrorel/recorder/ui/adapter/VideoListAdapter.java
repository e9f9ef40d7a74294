/*
 * A RecyclerView adapter for a mixed list in which String items are day headers and File items are
 * videos, shown three per row. computeSpanTypes gives each video a column of 0, 1 or 2, counted
 * from the most recent header. onBindViewHolder uses that column to choose paddings, so the three
 * covers share the screen width with equal gaps. Each bind loads the cover with Glide and reads
 * the duration from the file's metadata. updateItems replaces the list, recomputes the columns and
 * refreshes every row.
 */
package com.solrorel.recorder.ui.adapter;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrorel.recorder.R;
import com.solrorel.recorder.RecorderApplication;
import com.solrorel.recorder.util.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends RecyclerView.Adapter {

	/**
	 * Items are either String headers or File videos. The view type and the column tables both
	 * rely on this split.
	 */
	private List<Object> items;
	private OnVideoClickListener listener;
	private final int TYPE_VIDEO = 0x0001;
	private final int TYPE_DAY = 0x0002;
	/**
	 * Parallel to items: -1 for a header, otherwise the video's column.
	 */
	private List<Integer> spanTypes;
	private int gapDp = 4;
	private int itemHeight;
	private int leftPadding = 0;
	private int rightPadding = 0;
	private int verticalPadding = 0;

	public VideoListAdapter(List<Object> items) {
		spanTypes = new ArrayList<>();
		this.items = items;
		// Example: if dpToPx(4) returns 12 on a 1080 px screen, then containerWidth is 360,
		// coverWidth is 352, leftPadding is 4, rightPadding is 8, itemHeight is 364 and
		// verticalPadding is 6. The covers then sit at 0–352, 364–716 and 728–1080, with 12 px
		// between them.
		int gap = DeviceUtils.dpToPx(gapDp);
		int screenWidth = DeviceUtils.getScreenWidth();
		int containerWidth = screenWidth / 3;
		int coverWidth = (screenWidth - gap * 2) / 3;
		leftPadding = (containerWidth - coverWidth) / 2;
		rightPadding = containerWidth - coverWidth;
		itemHeight = coverWidth + gap;
		verticalPadding = gap / 2;
		computeSpanTypes();
	}

	private void computeSpanTypes() {
		spanTypes.clear();
		if (items != null) {
			int dateIndex = 0;
			int count = items.size();
			for (int i = 0; i < count; i++) {
				Object obj = items.get(i);
				if (obj instanceof String) {
					dateIndex = i;
					spanTypes.add(-1);
				} else {
					// Counts from the header's index. With a header at 0 and videos at 1 to 4, the
					// columns are 0, 1, 2, 0.
					spanTypes.add((i - dateIndex - 1) % 3);
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position) instanceof File ? TYPE_VIDEO : TYPE_DAY;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
							int type) {
		RecyclerView.ViewHolder holder = null;
		if (type == TYPE_VIDEO) {
			// Rows are inflated with the application context rather than the parent's.
			View view = LayoutInflater.from(RecorderApplication.getContext())
							 .inflate(R.layout.item_video, parent, false);
			holder = new VideoViewHolder(view);
		} else if (type == TYPE_DAY) {
			View view = LayoutInflater.from(RecorderApplication.getContext())
							 .inflate(R.layout.item_video_day, parent, false);
			holder = new DayViewHolder(view);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
								 int position) {
		if (getItemViewType(position) == TYPE_DAY) {
			DayViewHolder dayHolder = (DayViewHolder) holder;
			dayHolder.dateText.setText((String) items.get(position));
		} else {
			final File file = (File) items.get(position);
			VideoViewHolder videoHolder = (VideoViewHolder) holder;
			ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
			// Fixing the height at coverWidth + gap, with gap/2 of vertical padding on each side,
			// leaves a square cover area.
			params.height = itemHeight;
			holder.itemView.setLayoutParams(params);
			//计算
			int type = spanTypes.get(position);
			// Column 0 pushes all spare width to the right, column 1 splits it evenly, and
			// anything else pushes it to the left. This keeps equal gaps between the covers and
			// none at the screen edges.
			if (type == 0) {
				//左侧
				holder.itemView.setPadding(0, verticalPadding, rightPadding, verticalPadding);
			} else if (type == 1) {
				//中间
				holder.itemView.setPadding(leftPadding, verticalPadding, leftPadding, verticalPadding);
			} else {
				//右侧
				holder.itemView.setPadding(rightPadding, verticalPadding, 0, verticalPadding);
			}
			//设置封面
			Glide.with(RecorderApplication.getContext())
					.load(file)
					.into(videoHolder.cover);
			videoHolder.cover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so a listener set after binding still
					// takes effect.
					if (listener != null) {
						listener.onVideoClick(file);
					}
				}
			});
			//计算时长
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			// Reads the duration on every bind; if reading or parsing fails, the error is printed
			// and the label is cleared, so a recycled holder shows no earlier video's duration.
			try {
				mmr.setDataSource(RecorderApplication.getContext(), Uri.fromFile(file));
				String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				int duration = Integer.parseInt(durationStr);
				videoHolder.durationText.setText(DeviceUtils.formatDuration(duration));
			} catch (Exception e) {
				e.printStackTrace();
				videoHolder.durationText.setText(null);
			} finally {
				// Released in finally so the retriever is freed even when reading fails. Newer SDKs
				// declare that release() throws IOException.
				try {
					mmr.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static class VideoViewHolder extends RecyclerView.ViewHolder {

		private RelativeLayout container;
		private ImageView cover;
		private TextView durationText;

		public VideoViewHolder(final View itemView) {
			super(itemView);
			container = (RelativeLayout) itemView.findViewById(R.id.rl_video_item);
			cover = (ImageView) itemView.findViewById(R.id.iv_video_cover);
			durationText = (TextView) itemView.findViewById(R.id.tv_video_duration);
		}
	}

	public static class DayViewHolder extends RecyclerView.ViewHolder {

		private TextView dateText;

		public DayViewHolder(View itemView) {
			super(itemView);
			dateText = (TextView) itemView.findViewById(R.id.tv_video_day);
		}
	}

	public void setOnItemClickListener(OnVideoClickListener listener) {
		this.listener = listener;
	}

	public interface OnVideoClickListener {

		void onVideoClick(File videoFile);
	}

	/**
	 * The columns must be recomputed before notifyDataSetChanged, because binding reads spanTypes
	 * by position.
	 */
	public void updateItems(List<Object> items) {
		this.items = items;
		computeSpanTypes();
		notifyDataSetChanged();
	}

}
