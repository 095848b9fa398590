/*
 * Shows local video files in a RecyclerView with thumbnails made off the UI thread. Bound view
 * holders go into a blocking queue that one worker thread drains. The worker makes a micro
 * thumbnail for each path not yet in a shared map, then posts the image back through a Handler. A
 * second thread made at construction fills the same map for all paths, from last to first. Binding
 * queues work only while the load state is 0, and setLoad(0) rebinds every row so the visible ones
 * get queued.
 */
package net.alvolia.meetyou.ui.adapters;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.MyImageView;

public class LocalVideoRVAdapter extends RecyclerView.Adapter<LocalVideoRVAdapter.VideoViewHolder> {


    private ArrayList<String> paths;
    /**
     * Filled by bind on the UI thread and drained by the worker thread.
     */
    private LinkedBlockingQueue<VideoViewHolder> holderQueue;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter.
     */
    private Handler handler;
    /**
     * Shared by the preload thread, the worker and the UI thread. All access goes through
     * getCached and putCached, which lock on the map.
     */
    private HashMap<String, Bitmap> thumbnailCache;
    private Bitmap thumbnail;
    private Thread worker;

    public LocalVideoRVAdapter(ArrayList<String> paths) {
        this.paths = paths;
        holderQueue = new LinkedBlockingQueue<>();
        handler = new Handler();
        thumbnailCache = new HashMap<>();

        startThumbnailWorker();
        preloadThumbnails();

    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_localvideo_item, parent, false);

        return new VideoViewHolder(v);
    }


    /**
     * Starts at 1, so bind queues nothing until setLoad(0) is called.
     */
    private int state = 1;

    /**
     * Setting 0 rebinds all rows so they queue their thumbnails. Any other value only stops new
     * queueing, and work already queued still runs.
     */
    public void setLoad(int state) {
        this.state = state;
        if (state == 0) {
            notifyDataSetChanged();
        }
    }

    private void startThumbnailWorker() {

        worker = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    while (true) {
                        // take() blocks until a holder arrives. An interrupt from
                        // onDetachedFromRecyclerView throws out of the loop into the catch, which
                        // ends the thread.
                        VideoViewHolder holder = holderQueue.take();
                        if (holder == null) {
                            break;
                        }

                        // A path already done by the preload thread or an earlier bind is shown
                        // from the map with no new decode.
                        if (getCached(holder.path) == null) {
                            thumbnail = ThumbnailUtils.createVideoThumbnail(holder.path, MediaStore.Images.Thumbnails.MICRO_KIND);
                            Bitmap thumbnail = LocalVideoRVAdapter.this.thumbnail;
                            putCached(holder.path, thumbnail);
                        }
                        showThumbnail(holder);
                    }
                } catch (Exception e) {

                }
            }
        });
        worker.start();
    }

    private Bitmap getCached(String path) {
        synchronized (thumbnailCache) {
            return thumbnailCache.get(path);
        }
    }

    private void putCached(String path, Bitmap bitmap) {
        synchronized (thumbnailCache) {
            thumbnailCache.put(path, bitmap);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The constructor has already started a worker, so this restarts one only after a detach
        // has cleared it.
        if (worker == null) {
            startThumbnailWorker();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * The holder's path is read when the post runs, so a holder that was rebound meanwhile shows
     * its newest path's cached image.
     */
    private void showThumbnail(final VideoViewHolder holder) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                holder.thumbnailView.setImageBitmap(getCached(holder.path));
            }
        });
    }

    private void preloadThumbnails() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so later changes to paths do not affect this loop.
                ArrayList<String> tempAddress = new ArrayList<>();
                tempAddress.addAll(paths);
                for (int i = tempAddress.size() - 1; i >= 0; i--) {
                    String path = tempAddress.get(i);
                    if (getCached(path) == null) {
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                        putCached(path, bitmap);
                    }
                }
            }
        }).start();

    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        holder.bind(paths.get(position));
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView timeView;
        private MyImageView thumbnailView;
        public String path;


        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnailView = (MyImageView) itemView.findViewById(R.id.inflate_localvideo_iv);
            timeView = (TextView) itemView.findViewById(R.id.inflate_localvideo_time_tv);
        }

        public void bind(String path) {
            // Path and queueing are set only when state is SCROLL_STATE_IDLE (0). The same holder
            // can be queued more than once if it is bound repeatedly.
            if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                this.path = path;
                holderQueue.add(this);
            }
            // The time label shows the holder's adapter position as text.
            timeView.setText("" + getAdapterPosition());
        }


    }
}
