/*
 * Shows a full-screen player that walks through a list of file paths passed in the starting
 * intent, showing each path either as a still photo with pan and pinch zoom or in a VideoView with
 * a seek bar and transport buttons. onCreate binds the views, reads the playlist and calls
 * setupListeners, which installs the media callbacks and then calls loadCurrentMedia for the first
 * entry. loadCurrentMedia is the single entry point for changing items: the next and previous
 * buttons, photo buttons and the completion callback all move playlistIndex and call it again. A
 * Handler-posted runnable keeps the seek bar and progress text in step while a video plays.
 */
package com.pelnerio.norlevan.screen;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnerio.facepro.R;

import java.util.ArrayList;

public class ScreenVideoPlayer
extends BaseScreen
{
    private View videoAudioView;
    /**
     * Holds String paths; onCreate replaces it with the intent's list, and playlistIndex always
     * indexes into it.
     */
    private ArrayList playlist = new ArrayList();
    private int playlistIndex = 0;
    
    Handler handler = new Handler();
    
    // Video and audio
    private VideoView videoView;
    private TextView titleText;
    private TextView progressText;
    private SeekBar seekBar;
    private LinearLayout controlLayout;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    
    // Photo
    private View photoContainer;
    private ImageView photoImageView;
    private Bitmap currentBitmap;
    private ImageButton nextPhotoButton;
    private ImageButton previousPhotoButton;
    private int screenWidth;
    private int screenHeight;

    /**
     * Reschedules itself once per second only while the video reports playing, so the loop ends on
     * its own after a pause or stop and must be posted again to restart.
     */
    Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (videoView.isPlaying())
            {
                int pos = videoView.getCurrentPosition();
                seekBar.setProgress(pos);
                progressText.setText(formatTime(pos));
                handler.postDelayed(this, 1000);
            }
        }
    };
    
    /**
     * One listener serves both the video and photo button sets, so the previous and next actions
     * behave the same for either media type.
     */
    View.OnClickListener controlClickListener = new View.OnClickListener()
    {
        public void onClick(View clickedView)
        {
            switch (clickedView.getId())
            {
                case R.id.previous:
                case R.id.previous_photo:
                    playPrevious();
                    break;

                // Starting playback also reposts the progress runnable, because that runnable
                // stops itself whenever it finds the video not playing.
                case R.id.play_pause:
                    if (videoView.isPlaying())
                    {
                        playPauseButton.setImageResource(2131231168);
                        videoView.pause();
                        handler.removeCallbacks(progressUpdater);
                    }
                    else
                    {
                        playPauseButton.setImageResource(R.drawable.ic_media_pause);
                        videoView.start();
                        handler.post(progressUpdater);
                    }
                    break;

                case R.id.next:
                case R.id.next_photo:
                    playNext();
                    break;
                    
                default:
                    break;
            }
        }
    };

    /**
     * DRAG is set by the first finger, and ZOOM only once a second finger lands far enough from
     * the first.
     */
    enum ZoomMode
    {
        NONE, DRAG, ZOOM
    }
    ZoomMode zoomMode = ZoomMode.NONE;
    PointF dragStart = new PointF();
    PointF zoomMidpoint = new PointF();
    float currentScale = 1f;

    /**
     * Both matrices are created by loadPhoto, so they are null until a photo has been loaded;
     * savedMatrix is the snapshot each gesture starts from.
     */
    Matrix imageMatrix;
    Matrix savedMatrix;

    View.OnTouchListener photoTouchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            ImageView view = (ImageView) v;

            // The action is masked so that pointer-down and pointer-up events for second fingers
            // match their cases whatever the pointer index.
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // Moves are applied to this snapshot rather than added up, so each move event
                    // sets the absolute offset from where the finger first touched.
                    savedMatrix.set(imageMatrix);
                    dragStart.set(event.getX(), event.getY());
                    zoomMode = ZoomMode.DRAG;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    // currentScale holds the starting finger spacing in pixels rather than a scale
                    // factor, and spacings of 5 or less are ignored as too close to zoom from.
                    currentScale = computeSpacing(event);
                    if (currentScale > 5f)
                    {
                        savedMatrix.set(imageMatrix);
                        computeMidpoint(zoomMidpoint, event);
                        zoomMode = ZoomMode.ZOOM;
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    zoomMode = ZoomMode.NONE;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    zoomMode = ZoomMode.NONE;
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    if (zoomMode == ZoomMode.DRAG)
                    {
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(event.getX() - dragStart.x, event.getY() - dragStart.y);
                    }
                    else if (zoomMode == ZoomMode.ZOOM)
                    {
                        // The new spacing divided by the starting spacing gives the zoom factor:
                        // fingers starting 100 px apart and moving to 150 px give 1.5, scaled
                        // about the midpoint recorded at pointer-down.
                        float distNew = computeSpacing(event);
                        if (distNew > 5f)
                        {
                            imageMatrix.set(savedMatrix);
                            float scale = (distNew / currentScale);
                            imageMatrix.postScale(scale, scale, zoomMidpoint.x, zoomMidpoint.y);
                        }
                    }
                    break;
                }
            }
            // The matrix is pushed to the view on every event, including up events where it has
            // not changed.
            view.setImageMatrix(imageMatrix);

            return true; // Indicate event was handled
        }
    };

    /**
     * Averages the first two pointers' coordinates; it requires at least two pointers in the
     * event.
     */
    private void computeMidpoint(PointF point, MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Returns the straight-line distance between the first two pointers.
     */
    private float computeSpacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void loadPhoto()
    {
        String mediaPath = (String)playlist.get(playlistIndex);

        if (currentBitmap != null)
            currentBitmap = null;

        // If decoding fails, the view is cleared and fresh identity matrices are made so later
        // touches still have matrices to work on.
        Bitmap origBitmap = BitmapFactory.decodeFile(mediaPath);
        if (origBitmap == null)
        {
            photoImageView.setImageBitmap(null);
            imageMatrix = new Matrix();
            savedMatrix = new Matrix();
            return;
        }

        // The height is capped at the screen height and the width follows the aspect ratio: a 2000
        // by 1500 image on a screen 1280 high becomes 1706 by 1280, after integer division drops
        // the fraction.
        int bitmapHeight = Math.min(origBitmap.getHeight(), screenHeight);
        int bitmapWidth = bitmapHeight * origBitmap.getWidth() / origBitmap.getHeight();
        currentBitmap = Bitmap.createScaledBitmap(origBitmap, bitmapWidth, bitmapHeight, true);
        if (currentBitmap != null)
        {            
            photoImageView.setImageBitmap(currentBitmap);
            imageMatrix = new Matrix();
            // Centres the image horizontally; with a 720-wide screen and a 1706-wide bitmap the
            // offset is (720 - 1706) / 2 = -493, so wide images start with both sides cut off
            // equally.
            imageMatrix.postTranslate((screenWidth - bitmapWidth) / 2, 0);
            savedMatrix = new Matrix();
            savedMatrix.set(imageMatrix);
            photoImageView.setImageMatrix(imageMatrix);
        }

        // createScaledBitmap may hand back the source itself when no scaling is needed
        if (origBitmap != currentBitmap)
            origBitmap.recycle();
    }

    /**
     * Time formatting helper
     * @param duration time in milliseconds; formatted as MM:SS or HH:MM:SS
     */
    protected String formatTime(int duration)
    {
        // Splits milliseconds into parts: 3725000 gives 1 hour, 2 minutes and 5 seconds, formatted
        // as 01:02:05, while 65000 gives 01:05.
        int seconds = duration / 1000;
        int hrs = seconds / 3600;
        seconds = seconds % 3600;
        int mins = seconds / 60;
        seconds = seconds % 60;

        StringBuffer buf = new StringBuffer();
        // The hour field appears only when there is at least one full hour.
        if (hrs > 0)
            buf.append(padTwoDigits(hrs)).append(":");
        buf.append(padTwoDigits(mins)).append(":").append(padTwoDigits(seconds));

        return buf.toString();
    }

    /**
     * Zero-padding helper
     */
    protected String padTwoDigits(int i)
    {
        // Values above 99 are not trimmed, so the hour field can be wider than two digits.
        if (i < 10)
            return "0" + i;

        return String.valueOf(i);
    }

    /**
     * Helper to set up the media player's video and control listeners
     */
    protected void setupListeners()
    {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener for it.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer player, int what, int extra)
            {
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            public void onPrepared(MediaPlayer player)
            {
                int duration = player.getDuration();

                TextView tv = (TextView)findViewById(R.id.player_duration);
                tv.setText(formatTime(duration));

                // A duration of a minute or more starts the progress text in the hour form, and
                // anything shorter starts in the minute form.
                if (duration >= 60000)
                    progressText.setText("00:00:00");
                else
                    progressText.setText("00:00");

                seekBar.setMax(duration);
                seekBar.setProgress(0);

                playPauseButton.setImageResource(R.drawable.ic_media_pause);

                // Hide the control overlay
                controlLayout.setVisibility(View.GONE);

                handler.post(progressUpdater);
            }
        });

        // Stops the progress loop and shows the full duration before deciding whether to move on.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                handler.removeCallbacks(progressUpdater);
                progressText.setText(formatTime(videoView.getDuration()));
                seekBar.setProgress(seekBar.getMax());
                playPauseButton.setImageResource(2131231168);
                // Moves on to the next item unless this was the last one, in which case the screen
                // closes.
                if (playlistIndex < playlist.size() - 1)
                    playNext();
                else
                    finish();
            }
        });

        // Each finger-down on the video toggles the control bar and title together, and all touch
        // events are consumed.
        videoView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    if (controlLayout.getVisibility() == View.VISIBLE)
                    {
                        controlLayout.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                    }
                    else
                    {
                        controlLayout.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Ignore. Handled in onStopTrackingTouch
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Ignore, Handled in onStopTrackingTouch
            }

            // Seeking happens only once the user lets go of the thumb, so dragging does not issue
            // a seek for every progress change.
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int progress = seekBar.getProgress();
                videoView.seekTo(progress);
                progressText.setText(formatTime(progress));
            }
        });

        loadCurrentMedia();
    }

    /**
     * Both this and playPrevious do nothing at the ends of the list, so the index stays within
     * range.
     */
    public void playNext()
    {
        if (playlistIndex < playlist.size() - 1)
        {
            playlistIndex++;
            loadCurrentMedia();
        }
    }

    public void playPrevious()
    {
        if (playlistIndex > 0)
        {
            playlistIndex--;
            loadCurrentMedia();
        }
    }
    
    /**
     * Stops any playing video first so the old item does not keep playing behind a photo or a new
     * video.
     */
    public void loadCurrentMedia()
    {
        if (videoView.isPlaying())
            videoView.stopPlayback();
        
        String mediaPath = (String)playlist.get(playlistIndex);
        
        // The extension test ignores case, so .JPG matches too; every other path is handed to the
        // VideoView as video or audio.
        if (mediaPath.toLowerCase().endsWith(".jpg") ||
            mediaPath.toLowerCase().endsWith(".gif") ||
            mediaPath.toLowerCase().endsWith(".png"))
        {
            photoContainer.setVisibility(View.VISIBLE);
            videoAudioView.setVisibility(View.GONE);
            // lastIndexOf returns -1 when there is no slash, so a path without one keeps its whole
            // text as the title.
            String bareName = mediaPath.substring(mediaPath.lastIndexOf("/") + 1);            
            titleText.setText(bareName);
            titleText.setVisibility(View.VISIBLE);
            loadPhoto();
        }
        else
        {        
            photoContainer.setVisibility(View.GONE);
            videoAudioView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(mediaPath);
            videoView.start();
            String bareName = mediaPath.substring(mediaPath.lastIndexOf("/") + 1);            
            titleText.setText(bareName);
            controlLayout.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_player);

        videoAudioView = findViewById(R.id.player_video_audio_view);
        photoContainer = findViewById(R.id.player_photo_view);
        videoView = (VideoView)findViewById(R.id.player_video_view);
        progressText = (TextView)findViewById(R.id.player_progress);
        titleText = (TextView)findViewById(R.id.video_title);
        seekBar = (SeekBar)findViewById(R.id.player_seeker);
        photoImageView = (ImageView)findViewById(R.id.player_photo);

        controlLayout = (LinearLayout)findViewById(R.id.player_layout_control);
        playPauseButton = (ImageButton)findViewById(R.id.play_pause);
        nextButton = (ImageButton)findViewById(R.id.next);
        previousButton = (ImageButton)findViewById(R.id.previous);
        nextPhotoButton = (ImageButton)findViewById(R.id.next_photo);
        previousPhotoButton = (ImageButton)findViewById(R.id.previous_photo);
        
        playPauseButton.setOnClickListener(controlClickListener);
        nextButton.setOnClickListener(controlClickListener);
        previousButton.setOnClickListener(controlClickListener);
        nextPhotoButton.setOnClickListener(controlClickListener);
        previousPhotoButton.setOnClickListener(controlClickListener);
        photoImageView.setOnTouchListener(photoTouchListener);

        // The screen height and width bound and centre decoded photos in loadPhoto.
        screenHeight = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        screenWidth = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        Bundle extras = getIntent().getExtras();
        // The intent must carry this list with at least one path, since setupListeners ends by
        // loading index 0.
        playlist = extras.getStringArrayList("VP-playlist");

        // Must run after the playlist is read, because it finishes by loading the current item.
        setupListeners();
    }
}
