/*
 * Builds the screen in onCreate and leaves the work to a generator thread running generate.
 * generate calls rewindHistory, then pulls pictures from nextFrame until it returns null. Each
 * picture becomes a GL texture that swapFrame draws onto the encoder's input surface with the
 * program from createFrameProgram, and drainEncoder moves the encoded data into the muxer.
 * rewindHistory sets currentTask, framesDone, totalFrames, frameWidth and frameHeight, and the
 * later steps read them. generate changes views only by posting tasks to them.
 */
package com.zalverio.FP_sDraw.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActivityUiRunnable;
import unnamed.AppSettings;
import unnamed.BackgroundTask2;
import unnamed.CodecHelper;
import unnamed.DisplayCutoutHelper;
import unnamed.DispatchTask2;
import unnamed.EglEncoderSurface;
import unnamed.EglHelper;
import unnamed.ErrorCodeException;
import unnamed.InsetsPaddingListener;
import unnamed.JobDialog;
import unnamed.KeepScreenOnTask;
import unnamed.Logger;
import unnamed.MainMenuDialog;
import unnamed.Page;
import unnamed.PresentationTimer;
import unnamed.Project;
import unnamed.RangeSlider;
import unnamed.ScreenHeader;
import unnamed.SpeedpaintClickListener;
import unnamed.SpeedpaintTask;
import unnamed.Utils;

/**
 * Makes a speedpaint video of the project named by the "project_path" extra: the history of its
 * current page is undone to the start and redone step by step, one video frame per step, into an
 * H.264 mp4 in the cache folder. The video can then be saved (request 348) or shared.
 */
public class GenerateSpeedpaintActivity extends Activity {
    /** The generated video waiting to be copied to the place picked for it (request 348). */
    public static File pendingExportFile = null;
    /** Choices for the longer side of the video, in pixels. */
    public static final int[] resolutions = {360, 480, 720, 1080, 1440, 1920};
    /**
     * Each replay step becomes one frame of 1/30 s. For example, 90 history steps plus the rewound
     * page give 91 frames, about three seconds before the end hold.
     */
    public static final int FRAME_RATE = 30;
    /** How long the finished picture stays at the end of the video. */
    public static final long END_HOLD_NANOS = 1000000000L;

    /**
     * Path from the "project_path" extra. onCreate loads it for the name, and rewindHistory loads
     * it again separately for the replay.
     */
    public File projectFile;
    /** The project's descriptor, for its name. */
    public Project project;
    /** The generated video, in the cache folder so it can be shared through clipboard_provider. */
    public File outputFile = null;
    /** Longer side of the video, one of resolutions. */
    public int currentValue = resolutions[2];

    /**
     * Cleared by goBack. The replay steps check it between undos, frames and output polls, so a
     * cleared flag ends the run at the next check.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set back to null by finishGeneration once a run is over.
     */
    public Thread generatorThread = null;
    /** The page being replayed; null when no generation runs. */
    public Page currentTask = null;
    /**
     * Even frame size that rewindHistory computes from currentValue and the page's aspect ratio.
     * It also sizes the encoder format, the bit rate and the GL viewport.
     */
    public int frameWidth;
    public int frameHeight;
    /** Frames made so far and frames in the whole replay (history steps + 1). */
    public int framesDone;
    public int totalFrames;
    /**
     * Muxer track index. It stays -1 until drainEncoder sees the encoder's output format, and no
     * sample is written while it is negative.
     */
    public int videoTrack = -1;
    /** The vertices of the frame quad; GL reads them at every draw, so they are kept here. */
    public FloatBuffer frameQuad;

    public Button resolutionButton;
    public Button startButton;
    public Button stopButton;
    public Button saveButton;
    public Button shareButton;
    public RangeSlider progressSlider;
    public TextView fileNameView;
    public TextView statusText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Any exception or OutOfMemoryError while loading the project or building the views shows
        // the invalid-project toast and closes the screen.
        try {
            super.onCreate(savedInstanceState);
            AppSettings.initialize(this);
            Utils.prepareActivity(this);
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                DisplayCutoutHelper.setShortEdgesCutout(lp);
                getWindow().setAttributes(lp);
            }
            // Must precede setContentView at the end of onCreate, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // A missing extra makes new File(null) throw a NullPointerException, which the catch
            // below turns into the invalid-project toast.
            projectFile = new File(getIntent().getStringExtra("project_path"));
            Logger.log("Speedpaint of: " + projectFile);
            // This copy is only for the displayed name. rewindHistory loads its own Project, so
            // undo and redo never change this one.
            project = new Project();
            project.load(projectFile);

            ScreenHeader header = new ScreenHeader(this, getString(R.string.create_speedpaint), R.drawable.ic_fastforward);
            header.backButton.setOnClickListener(new SpeedpaintClickListener(this, 0));

            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setGravity(Gravity.CENTER_HORIZONTAL);
            body.setPadding(Utils.dp(15), Utils.dp(10), Utils.dp(15), Utils.dp(10));

            TextView projectNameView = new TextView(this);
            projectNameView.setTextColor(MainMenuDialog.textColor);
            projectNameView.setText(project.getName2());
            body.addView(projectNameView);

            resolutionButton = new Button(this);
            resolutionButton.setOnClickListener(new SpeedpaintClickListener(this, 1));
            body.addView(resolutionButton);

            LinearLayout runRow = new LinearLayout(this);
            startButton = new Button(this);
            startButton.setText(R.string.create_speedpaint);
            startButton.setOnClickListener(new SpeedpaintClickListener(this, 2));
            runRow.addView(startButton);
            stopButton = new Button(this);
            stopButton.setText(R.string.stop);
            // Stop, save and share start disabled because no generation or video exists yet.
            stopButton.setEnabled(false);
            stopButton.setOnClickListener(new SpeedpaintClickListener(this, 3));
            runRow.addView(stopButton);
            body.addView(runRow);

            progressSlider = new RangeSlider(this);
            progressSlider.setMax(100);
            // A read-only slider used as a progress bar. generate posts framesDone and totalFrames
            // to it after every frame.
            progressSlider.setEditable(false);
            body.addView(progressSlider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp(40)));

            statusText = new TextView(this);
            statusText.setTextColor(MainMenuDialog.textColor);
            body.addView(statusText);
            fileNameView = new TextView(this);
            fileNameView.setTextColor(MainMenuDialog.textColor);
            body.addView(fileNameView);

            LinearLayout resultRow = new LinearLayout(this);
            saveButton = new Button(this);
            saveButton.setText(R.string.save);
            saveButton.setEnabled(false);
            saveButton.setOnClickListener(new SpeedpaintClickListener(this, 4));
            resultRow.addView(saveButton);
            shareButton = new Button(this);
            shareButton.setText(R.string.share);
            shareButton.setEnabled(false);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareVideo();
                }
            });
            resultRow.addView(shareButton);
            body.addView(resultRow);
            // Labels the resolution button before the first layout, with currentValue at its
            // initial 720.
            refresh();

            LinearLayout mainLayout = header.wrapWithHeader(body);
            mainLayout.setBackgroundColor(MainMenuDialog.menuBackgroundColor);
            // setOnApplyWindowInsetsListener exists only from API 20.
            if (Build.VERSION.SDK_INT >= 20)
                mainLayout.setOnApplyWindowInsetsListener(new InsetsPaddingListener(2));
            setContentView(mainLayout);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(e);
            Logger.showToast(R.string.project_file_invalid, this);
            finish();
        }
    }

    /** Shows the chosen resolution. */
    public void refresh() {
        resolutionButton.setText(getString(R.string.resolution) + ": " + currentValue + "px");
    }

    public void goBack() {
        // Clearing running before finish lets a generation still on its thread stop at its next
        // check.
        running.set(false);
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /** Error dialog; the message also stays in the status line. May be called from any thread. */
    public void showError(String message) {
        Logger.showError(this, message);
        // Posting to the view makes the status update run on the UI thread whichever thread calls
        // this.
        statusText.post(new DispatchTask2(this, message, 9));
    }

    /** Runs on the UI thread after every generation, finished or not. */
    public void finishGeneration() {
        generatorThread = null;
        // Runs KeepScreenOnTask with false directly on the calling thread.
        new KeepScreenOnTask(this, false).run();
    }

    public void shareVideo() {
        try {
            // The URI addresses the app's clipboard_provider under /cache/ with the encoded file
            // name, which is why generate writes the video into getCacheDir.
            Uri uri = Uri.parse("content://" + getPackageName() + ".clipboard_provider" + "/cache/" + Uri.encode(outputFile.getName()));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/mp4");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Read permission is set on both the send intent and the chooser so the receiving app
            // can open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, getString(R.string.share));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);
        } catch (Exception e) {
            Logger.error(e);
            Logger.showToast(R.string.no_share_app, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 348 is handled. A picked destination starts BackgroundTask2 on a new thread
        // under an export JobDialog, and a cancel or an empty result does nothing.
        if (requestCode == 348 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            JobDialog jobDialog = new JobDialog(R.string.export, this);
            new Thread(new BackgroundTask2(this, jobDialog, data.getData(), 1)).start();
        }
    }

    // ---------------------------- GENERATOR ----------------------------

    /**
     * Loads the project with its history into currentTask and undoes the whole history, so the
     * replay starts from the first picture. Sets the frame size from currentValue.
     */
    public Page rewindHistory(Activity activity, AtomicBoolean running) throws IOException {
        // A fresh Project, loaded with the activity, owns the page that gets undone and redone.
        Project replay = new Project();
        replay.load(projectFile, activity, null);
        Page page = replay.getCurrentPage();
        if (page == null)
            throw new ErrorCodeException(R.string.project_file_invalid, "No page in " + projectFile);
        currentTask = page;
        int steps = 0;
        // undo returns null once nothing is left, so steps counts the history entries. For
        // example, 40 entries give 40 undos and 41 frames: the rewound picture plus one per redo.
        while (page.undo() != null) {
            // Checked on every undo so that a long history can be cancelled during the rewind.
            Project.checkRunning(running);
            steps++;
        }
        totalFrames = steps + 1;
        framesDone = 0;
        // The longer side gets currentValue; encoders want even sizes.
        float scale = currentValue / (float) Math.max(page.getWidth(), page.getHeight());
        frameWidth = Math.max(2, Math.round(page.getWidth() * scale) / 2 * 2);
        frameHeight = Math.max(2, Math.round(page.getHeight() * scale) / 2 * 2);
        return page;
    }

    /**
     * The next picture of the replay at the frame size: first the rewound page, then the page after
     * each redone step; null after the last step. Throws CancellationException once stopped.
     */
    public Bitmap nextFrame(AtomicBoolean running) {
        // Checked first, so a stop between frames ends generate's loop with the exception rather
        // than a null.
        Project.checkRunning(running);
        Page page = currentTask;
        // The first call returns the rewound page without a redo. Each later call redoes one step
        // first, and a null redo marks the end of the history.
        if (framesDone > 0 && page.redo() == null)
            return null;
        framesDone++;
        Bitmap full = page.renderBitmap(true, running);
        Bitmap frame = Bitmap.createScaledBitmap(full, frameWidth, frameHeight, true);
        // createScaledBitmap can return the source itself when the size already matches, so the
        // full render is recycled only when a new bitmap was made.
        if (frame != full)
            full.recycle();
        return frame;
    }

    /** The generator thread's work (DispatchTask2 kind 8): replays the history into the video. */
    public void generate(Activity activity, AtomicBoolean running) throws IOException {
        // Runs on the generator thread, so even the first status line is posted.
        statusText.post(new DispatchTask2(this, getString(R.string.loading_), 9));
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        EglEncoderSurface eglSurface = null;
        boolean muxerStarted = false;
        try {
            rewindHistory(activity, running);
            File video = new File(getCacheDir(), Utils.sanitizeFileName(project.getName2()) + "_speedpaint.mp4");
            Logger.log("Speedpaint: " + totalFrames + " frames of " + frameWidth + "x" + frameHeight + " to " + video);

            MediaFormat format = MediaFormat.createVideoFormat("video/avc", frameWidth, frameHeight);
            // COLOR_FormatSurface means frames reach the encoder through its input surface, not
            // through byte buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Four bits per pixel each second: 720x480 gives 1,382,400 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, frameWidth * frameHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // A key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start. The surface
            // is wrapped for EGL so that GL can render into it.
            eglSurface = new EglEncoderSurface(encoder.createInputSurface());
            EglHelper.makeCurrent(eglSurface.eglDisplay, eglSurface.surface, eglSurface.surface, eglSurface.context);
            // The program, texture and viewport are set up once on this thread's current context,
            // and every swapFrame reuses them.
            createFrameProgram();
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glViewport(0, 0, frameWidth, frameHeight);
            encoder.start();
            // The muxer is created here but is started only in drainEncoder, when the encoder
            // reports its output format.
            muxer = new MediaMuxer(video.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrack = -1;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            long time = 0;
            Bitmap frame;
            while ((frame = nextFrame(running)) != null) {
                // The bitmap's pixels are copied into the bound texture, so the bitmap can be
                // recycled right after.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
                frame.recycle();
                // nextFrame has already raised framesDone, so frame n (counting from 1) gets
                // (n-1)/30 s. For example, the third frame is at 66,666,666 ns.
                time = (framesDone - 1) * 1000000000L / FRAME_RATE;
                swapFrame(eglSurface, time);
                // Draining after each frame keeps the encoder's output buffers from filling up.
                // drainEncoder is evaluated before the ||, so it runs every time, and muxerStarted
                // stays true once any call has started the muxer.
                muxerStarted = drainEncoder(encoder, muxer, info, false, running) || muxerStarted;
                progressSlider.post(new SpeedpaintTask(this, framesDone, 0, totalFrames, 1));
                statusText.post(new DispatchTask2(this, framesDone + " / " + totalFrames, 9));
            }
            // The finished picture is still in the texture: it is shown once more at the end.
            swapFrame(eglSurface, time + END_HOLD_NANOS);
            // Ends the input after the hold frame, so the final drain can wait for the
            // end-of-stream flag.
            encoder.signalEndOfInputStream();
            muxerStarted = drainEncoder(encoder, muxer, info, true, running) || muxerStarted;
            // If no output format was seen, the muxer never started and its stop would throw, so
            // an IOException reports the failure instead.
            if (!muxerStarted)
                throw new IOException("Encoder gave no output");
            muxer.stop();
            muxer.release();
            // Nulling the muxer after release keeps the finally block from stopping or releasing
            // it a second time.
            muxer = null;

            // outputFile is assigned only after the muxer has stopped, so the file it names is
            // complete.
            outputFile = video;
            saveButton.post(new ActivityUiRunnable(this, 10));
            shareButton.post(new ActivityUiRunnable(this, 11));
            fileNameView.post(new ActivityUiRunnable(this, 12));
        } finally {
            // On failure or cancel, the muxer is stopped only if it had started. Errors from stop
            // are logged so that the muxer, the encoder and EGL are still released.
            if (muxer != null) {
                try {
                    if (muxerStarted)
                        muxer.stop();
                } catch (Exception e) {
                    Logger.error(e);
                }
                muxer.release();
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (Exception e) {
                    Logger.error(e);
                }
                encoder.release();
            }
            if (eglSurface != null)
                eglSurface.release();
            // Releases the project that owns the replayed page.
            if (currentTask != null)
                currentTask.project.release();
            // Posted in every case, finished, failed or stopped.
            startButton.post(new ActivityUiRunnable(this, 13));
        }
    }

    public void swapFrame(EglEncoderSurface eglSurface, long nanos) {
        // Four vertices as a strip cover the whole viewport with the bound texture.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Stamps the presentation time on the frame before eglSwapBuffers hands it to the encoder.
        PresentationTimer.setPresentationTime(eglSurface.eglDisplay, eglSurface.surface, nanos);
        EGL14.eglSwapBuffers(eglSurface.eglDisplay, eglSurface.surface);
        EglEncoderSurface.checkEglError("eglSwapBuffers");
    }

    /**
     * Moves the encoded data to the muxer, which starts when the encoder names its format. Without
     * end it returns once no output is ready; with end it waits for the end of the stream. Returns
     * whether the muxer was started here.
     */
    public boolean drainEncoder(MediaCodec encoder, MediaMuxer muxer, MediaCodec.BufferInfo info, boolean end, AtomicBoolean running) {
        // started reports only a start made in this call, and callers OR it into their own flag.
        boolean started = false;
        while (true) {
            int index = CodecHelper.dequeueOutput(encoder, info);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without end, an empty output queue returns so that the next frame can be drawn.
                // With end, polling goes on and checks running each time so the wait can be
                // stopped.
                if (!end)
                    return started;
                Project.checkRunning(running);
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track must be added and the muxer started before any writeSampleData.
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                started = true;
                continue;
            }
            // Any other negative status carries no buffer and is skipped.
            if (index < 0)
                continue;
            ByteBuffer data = encoder.getOutputBuffer(index);
            // Codec config data already went to the muxer with the format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                CodecHelper.clearBufferSize(info);
            // Empty buffers, config buffers and buffers that arrive before a track exists are
            // released without being written.
            if (info.size > 0 && videoTrack >= 0 && data != null) {
                // position and limit mark the valid bytes that the muxer reads.
                data.position(info.offset);
                data.limit(info.offset + info.size);
                muxer.writeSampleData(videoTrack, data, info);
            }
            // Every dequeued buffer is released, written or not, so that the encoder gets it back
            // for more output.
            CodecHelper.releaseOutput(encoder, index);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                return started;
        }
    }

    /** A program drawing texture unit 0 over the whole surface, bitmap rows top down. */
    public int createFrameProgram() {
        // Attaches both shaders and links them. A failed link throws with GL's info log.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER,
                "attribute vec4 aPos;\nattribute vec2 aTex;\nvarying vec2 vTex;\n"
                        + "void main() {\n  gl_Position = aPos;\n  vTex = aTex;\n}\n"));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER,
                "precision mediump float;\nvarying vec2 vTex;\nuniform sampler2D uTex;\n"
                        + "void main() {\n  gl_FragColor = texture2D(uTex, vTex);\n}\n"));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
            throw new RuntimeException("GL program: " + GLES20.glGetProgramInfoLog(program));
        // The program stays in use for every later draw.
        GLES20.glUseProgram(program);
        // x, y, s, t: bitmap row 0 (t = 0) goes to the top of the frame.
        float[] quad = {
                -1, -1, 0, 1,
                1, -1, 1, 1,
                -1, 1, 0, 0,
                1, 1, 1, 0};
        // GL reads client-side attributes from a direct buffer in native byte order. Each vertex
        // takes 4 floats, which is the 16-byte stride.
        FloatBuffer buffer = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(quad);
        // Kept in a field because the attribute pointers set below read this buffer at every
        // glDrawArrays.
        frameQuad = buffer;
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        buffer.position(0);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(pos);
        // Starting at float 2 points aTex at each vertex's s,t pair, with the same 16-byte stride.
        buffer.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, buffer);
        GLES20.glEnableVertexAttribArray(tex);
        // uTex samples texture unit 0, the default active unit, where generate binds the frame
        // texture.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        return program;
    }

    public static int loadShader(int type, String source) {
        // Compiles one shader for createFrameProgram and throws with its info log when the compile
        // status is 0.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            throw new RuntimeException("GL shader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }
}
