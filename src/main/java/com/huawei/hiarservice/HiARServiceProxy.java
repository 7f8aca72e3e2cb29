package com.huawei.hiarservice;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.opengl.EGL14;
import android.opengl.Matrix;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import com.huawei.hiarservice.exceptions.HiARInternalException;
import com.huawei.hiarservice.exceptions.HiARMissingGlContext;
import com.huawei.hiarservice.exceptions.HiARSessionPausedException;
import com.huawei.hiarservice.exceptions.HiARTextureNotSet;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)

/**
 * HiAR session proxy class.
 * It includes an AR session entity obtained by an {@link IHiARSession} object.
 * <p>
 * HiARServiceProxy determines whether the display surface changes and processes unprocessable exceptions.
 * You can use HiARServiceProxy to start a session and view the returned status information, such as range data and the camera pose.
 */
public class HiARServiceProxy extends Binder implements SurfaceTexture.OnFrameAvailableListener {

    private static final long BLOCKING_UPDATE_TIMEOUT_MS = 20L;

    /**
     * isConnected is false only for Paused, and isStreaming is true only for CameraStreaming.
     * update() moves the state forward through BinderConnected, TextureConnected and
     * CameraStreaming, and pause() or a lost service returns it to Paused.
     */
    enum SessionState {
        /**
         * The session is paused.
         */
        Paused(false, false),

        /**
         * The session is connected to the HiARService binder service.
         */
        BinderConnected(true, false),

        /**
         * The texture of the session's camera is set.
         */
        TextureConnected(true, false),

        /**
         * The session is running and the camera capture stream is being received.
         */
        CameraStreaming(true, true);

        final boolean isConnected;
        final boolean isStreaming;

        SessionState(boolean isConnected, boolean isStreaming) {
            this.isConnected = isConnected;
            this.isStreaming = isStreaming;
        }
    }

    private static String TAG = HiARServiceProxy.class.getSimpleName();

    // Remote AR session service.
    private IHiARSession hiARService;

    private static final long NANOSECONDS_IN_MILLISECOND = 1000000L;

    // Identifies the texture.
    private AtomicInteger mTextureId = new AtomicInteger(-1);

    // Texture, used by the camera to output a frame.
    private SurfaceTexture mSTexture = null;
    private Surface mSurface = null;

    private Size mPreviewSize = new Size(1280, 960);

    private long frameTimeStamp;
    private AtomicBoolean textureAvailable = new AtomicBoolean(false);
    private AtomicBoolean isPowerSaving = new AtomicBoolean(false);


    // The most recent frame.
    private HiARFrame lastFrame;

    // Update the returned value of the AR hiAREngine SDK when the camera has no frame output.
    private final HiARFrame noCameraImageYetFrame = new HiARFrame();

    // Configuration passed to resume() and the configuration change waiting for the next update.
    private HiARConfig hiARConfigTemp;
    private AtomicReference<HiARConfig> pendingConfigChange = new AtomicReference<HiARConfig>(null);

    // This sync object should lock:
    // 1. access to hiARService, which can set to "no service", a paused service, or resumed service. Accordingly, mState
    //    should always be used along with hiARService.
    // 2. setConfig and setDisplayGeometry cause displayRotation and cropArray to be updated to the same value.
    private final Object syncObject = new Object();

    /**
     * Transitions other than in onServiceConnected and resume happen under syncObject together
     * with access to hiARService.
     */
    private AtomicReference<SessionState> mState = new AtomicReference<>(SessionState.Paused);
    // Records the rotation of the device screen.
    private int displayRotation = 0;
    // Layout data of the AR preview page. Attributes mainly include the width and height.
    public float viewWidth = 0;
    public float viewHeight = 0;

    private float[] cropArray = {1.0f, 1.0f};

    // Latest point cloud received from the service.
    private HiARPointClouds pointClouds = new HiARPointClouds();

    IHiARServiceListener serviceListener = new IHiARServiceListener.Stub() {
        @Override
        public void onPointCloudAvailable(HiARPointClouds points) {
            // A new object is built and the array cloned, so a frame already holding the previous
            // point cloud keeps its data unchanged. syncObject orders this with update() and pause().
            synchronized (syncObject) {
                pointClouds = new HiARPointClouds();
                pointClouds.timestampNs = points.timestampNs;
                pointClouds.numPoints = points.numPoints;
                pointClouds.points = points.points.clone();
                Log.d(TAG, "received PointClouds!!");
            }
        }
    };

    // Whether the view geometry changed since the last frame.
    private boolean viewGeometryChanged = false;

    // Initialize a cache space for the calculation of the projection matrix.
    private float[] projectionMatrixScratch = new float[32];

    private boolean isSetBinder = false;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (syncObject) {
                Log.d(TAG, "bind a connection with service");
                hiARService = IHiARSession.Stub.asInterface(service);
                // Only a paused session is advanced. A session past BinderConnected keeps its
                // state.
                if (mState.get() == SessionState.Paused) {
                    mState.set(SessionState.BinderConnected);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected called since the service is lost or stop!");
            synchronized (syncObject) {
                hiARService = null;
                mState.set(SessionState.Paused);
            }
            Toast.makeText(context, "HiAREngine not in service now, disconnected!",
                    Toast.LENGTH_SHORT)
                    .show();
            TimerTask exit = new TimerTask() {
                @Override
                public void run() {
                    System.exit(0);
                }
            };
            Timer timer = new Timer();
            timer.schedule(exit, 2000);
        }

    };

    private Context context;
    private Display display;
    // The display listener that the last resume() registered.
    private DisplayManager.DisplayListener displayListener;
    /**
     * Marks a new camera frame as available and wakes up a waiting update.
     *
     * @param surfaceTexture The texture that has a new frame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // notify() requires holding the monitor it is called on. This pairs with the wait on the
        // same object in waitForBooleanNoSpuriousWakeup.
        synchronized (textureAvailable) {
            Log.d(TAG, "onFrameAvailable");
            textureAvailable.set(true);
            textureAvailable.notify();
        }
    }
    /**
     * Constructor. Stores the display and context and binds the AR service.
     *
     * @param d The screen attribute.
     * @param context Context
     */
    public HiARServiceProxy(Display d, Context context) {
        super();

        this.context = context;
        this.display = d;
        arBindService(context);
    }

    /**
     * Enables the performance mode and stores the configuration.
     * Sets {@link SessionState} to BinderConnected if the {@link IHiARSession} is already bound.
     *
     * @param config AR configuration parameters.
     */
    public void resume(HiARConfig config) {
        // The isPowerSaving flag makes the UniPerf on and off events alternate: resume sends on
        // only if not already on, and pause sends off only if on. Reflection failures are logged
        // and the flag still flips, so resume continues where UniPerf is absent.
        synchronized (isPowerSaving) {
            if (!isPowerSaving.get()) {
                try {
                    Class<?> uniPerfClazz = Class.forName("android.iawareperf.UniPerf");
                    Method getUniPerfInstance = uniPerfClazz.getMethod("getInstance");
                    Object uniPerfInstance = getUniPerfInstance.invoke(uniPerfClazz);
                    Method uniPerfEvent = uniPerfClazz
                        .getMethod("uniPerfEvent", int.class, String.class, int[].class);
                    Field UNIPERF_EVENT_ON = uniPerfClazz.getField("UNIPERF_EVENT_ON");
                    int[] uniPerfParams = {UNIPERF_EVENT_ON.getInt(null)};
                    uniPerfEvent.invoke(uniPerfInstance, 12360, context.getPackageName(), uniPerfParams);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                isPowerSaving.set(true);
                isPowerSaving.notify();
            }
        }
        synchronized (syncObject) {
            setDisplayListener();
            // The int keys of this config override the service config each time setDisplayGeometry
            // builds one.
            hiARConfigTemp = config;
            // Without a bound service the state stays Paused, and onServiceConnected advances it
            // later.
            if (hiARService != null) {
                Log.d(TAG, "connect with service");
                mState.set(SessionState.BinderConnected);
            }
        }
    }

    /**
     * Disables the performance mode and pauses the {@link IHiARSession}.
     * Sets {@link SessionState} to pause.
     */
    public void pause() {
        synchronized (isPowerSaving) {
            if (isPowerSaving.get()) {
                try {
                    Class<?> uniPerfClazz = Class.forName("android.iawareperf.UniPerf");
                    Method getUniPerfInstance = uniPerfClazz.getMethod("getInstance");
                    Object uniPerfInstance = getUniPerfInstance.invoke(uniPerfClazz);
                    Method uniPerfEvent = uniPerfClazz
                        .getMethod("uniPerfEvent", int.class, String.class, int[].class);
                    Field UNIPERF_EVENT_OFF = uniPerfClazz.getField("UNIPERF_EVENT_OFF");
                    int[] uniPerfParams = {UNIPERF_EVENT_OFF.getInt(null)};
                    uniPerfEvent.invoke(uniPerfInstance, 12360, context.getPackageName(), uniPerfParams);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                isPowerSaving.set(false);
                isPowerSaving.notify();
            }
        }
        synchronized (syncObject) {
            // resume() registers the display listener again.
            DisplayManager displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
            if ((displayManager != null) && (displayListener != null)) {
                displayManager.unregisterDisplayListener(displayListener);
            }
            if (mState.get() == SessionState.Paused) {
                Log.d(TAG, "pause() called on a paused session");
            } else {
                // Clearing the point cloud and last frame keeps stale data from surfacing after
                // resume. mSTexture and mSurface are kept and reused.
                try {
                    hiARService.pause();
                } catch (RemoteException e) {
                    Log.e(TAG, "cannot found remote service");
                }
                pointClouds = new HiARPointClouds();
                lastFrame = null;
                mState.set(SessionState.Paused);
            }
        }
    }

    /**
     * Updates the AR session and returns the latest {@link HiARFrame}.
     * @return The latest frame, or null if the remote service cannot be reached.
     */
    public HiARFrame update() {
        // Waits briefly for a new frame to avoid a busy wait on mSTexture.updateTexImage.
        boolean textureAvailable = waitForBooleanNoSpuriousWakeup();

        switch (mState.get()) {
            case Paused:
                // Paused has isStreaming false, so this case always breaks, and a paused session
                // reaches the paused check below. Other states skip the switch.
                if (!mState.get().isStreaming || textureAvailable) {
                    break;
                }
                return lastFrame;

            default:
        }

        synchronized (syncObject) {
            if (mState.get() == SessionState.Paused) {
                throw new HiARSessionPausedException();
            }

            // updateTexImage needs a current EGL context on the calling thread, and the texture id
            // must already be set.
            if (EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
                throw new HiARMissingGlContext();
            }

            if (mTextureId.get() == -1) {
                throw new HiARTextureNotSet();
            }

            // Runs on the first update after a bind or resume. The texture is connected and the
            // binder is handed over once per proxy, since isSetBinder is never reset.
            // setDisplayGeometry then queues a config, which the block below sends in this same
            // call.
            if (mState.get() == SessionState.BinderConnected) {
                connectOnTextureAvailable();
                if(!isSetBinder) {
                    try {
                        hiARService.setBinder(this);
                        Log.d(TAG, "setBinder");
                        isSetBinder = true;
                    } catch (Exception e) {
                        Log.d(TAG, "setBinder failed");
                    }
                }
                mState.set(SessionState.TextureConnected);
                setDisplayGeometry(viewWidth, viewHeight);
            }

            if (pendingConfigChange.get() != null) {
                try {
                    // getAndSet(null) sends each queued config at most once. A config lost to a
                    // RemoteException is not queued again.
                    hiARService.setConfig(pendingConfigChange.getAndSet(null));
                } catch (RemoteException e) {
                    Log.e(TAG, "cannot found remote service");
                }
            }

            try {
                mSTexture.updateTexImage();
                frameTimeStamp = mSTexture.getTimestamp();
            } catch (AndroidRuntimeException e) {
                // While TextureConnected, a failing updateTexImage returns the placeholder frame
                // and keeps the state. In any other state the failure becomes a
                // HiARInternalException.
                switch (mState.get()) {
                    case Paused:
                    case BinderConnected:
                    case CameraStreaming:
                        throw new HiARInternalException("Unexpected state: " + mState.get());
                    case TextureConnected:
                        lastFrame = noCameraImageYetFrame;
                        return lastFrame;
                    default:
                }
            }


            try {
                // Only a successful remote update moves the state to CameraStreaming.
                // viewGeometryChanged is reported on one frame and then cleared.
                lastFrame = hiARService.update(frameTimeStamp);
                lastFrame.viewGeometryChanged = viewGeometryChanged;
                lastFrame.pointCloud = pointClouds;
                viewGeometryChanged = false;
                mState.set(SessionState.CameraStreaming);
                return lastFrame;
            } catch (RemoteException e) {
                Log.e(TAG, "cannot found remote service");
            }
        }
        // Null is returned only when the remote update throws a RemoteException.
        return null;
    }

    /**
     * Adds anchors in the AR world coordinate system.
     * Do not add anchors when StoppedScan.
     *
     * @param pose Pose of the user location to add the anchor.
     * @return The new anchor, or null if it cannot be added.
     */
    public HiARAnchor addAnchor( HiARPose pose) {
        try {
            // Anchor, projection, support and removal calls require TextureConnected or
            // CameraStreaming. These state reads are not under syncObject.
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when addAnchor.");
                return null;
            }
            return new HiARAnchor(hiARService.addAnchor(pose), pose);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        }
        return null;
    }

    /**
     * Calculates the projection matrix based on the near plane that is at a distance of near from the camera origin in
     * the -Z axis and the far plane that is at a distance of far from the camera origin in the -Z axis.
     *
     * The result of the projection matrix calculation is returned and filled in dest. The *offset* parameter
     * is used to identify the start point of dest to start adding data..
     *
     * @param dest Matrix filled with matrix data.
     * @param offset Offset of dest.
     * @param near Distance from the near plane to the origin point of the camera.
     * @param far Distance from the far plane to the origin point of the camera.
     */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        try {
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when getProjectionMatrix.");
                return;
            }

            synchronized (syncObject) {
                // Intrinsics for camera 0 at the current display rotation.
                HiARCameraIntrinsics intrinsics = hiARService.getCameraIntrinsics(0, displayRotation);
                if (intrinsics != null) {
                    projectionMatrixFromCameraIntrinsics(intrinsics, dest, offset, near, far);
                } else {
                    Log.e(TAG, "cannot get CameraIntrinsics");
                }
            }

        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        }
    }

    /**
     * Returns the support status of HiAR session configuration.
     *
     * @param hiARConfig Configuration.
     * @return Supports or not.
     */
    public boolean isSupported(HiARConfig hiARConfig) {
        try {
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when isSupported.");
                return false;
            }
            return hiARService.isSupported(hiARConfig);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        }
        return false;
    }

    /**
     * Deletes anchors.
     *
     * @param anchorList IDs of the anchors to be deleted.
     */
    public void removeAnchors( int[] anchorList) {
        try {
            if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                Log.d(TAG, "status is not TextureConnected when removeAnchors.");
                return;
            }
            hiARService.removeAnchor(anchorList);
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        }
    }

    /**
     * Sets the texture ID.
     *
     * @param textureId Texture ID.
     */
    public void setCameraTextureName(int textureId) {
        mTextureId.set(textureId);
    }

    /**
     * Identifies and configures the canvas size change event outside the {@link IHiARSession}.
     *
     * @param width  Canvas width.
     * @param height Canvas height.
     */
    public void setDisplayGeometry(float width, float height){
        try {
            // The exception is caught below and only logged, so callers never see it. The size is
            // stored before the state check, and update() replays it once the texture connects.
            // Until the app sets a size it stays 0, and that replay only logs.
            if (width <= 0.0F || height <= 0.0F) {
                throw new IllegalArgumentException("width must be greater than zero");
            }

            viewWidth = width;
            viewHeight = height;

            synchronized (syncObject) {
                if (mState.get() == SessionState.Paused || mState.get() == SessionState.BinderConnected) {
                    Log.d(TAG, "status is not TextureConnected when setDisplayGeometry.");
                    return;
                }

                if (display != null) {
                    // getRotation() returns 0 to 3, which indexes
                    // GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA.
                    displayRotation = display.getRotation();
                }

                // The config starts from the service's current config, adds the display size as
                // doubles, then applies the resume config's ints. It is queued for the next
                // update() rather than sent here.
                HiARConfig hiarConfig = new HiARConfig();
                hiARService.getConfig(hiarConfig);
                hiarConfig.putDouble("displayWidth", viewWidth);
                hiarConfig.putDouble("displayHeight", viewHeight);
                for (String s : hiARConfigTemp.keySet()) {
                    hiarConfig.putInt(s, hiARConfigTemp.getInt(s));
                }
                pendingConfigChange.set(hiarConfig);
                updateCropRatios(displayRotation, width, height);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "cannot found remote service");
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "illegal argument exception: preview width error");
        }

    }

    /**
     * Ensures that the callback is rarely woken up for any reason other than that of the frame texture being available.
     */
    private boolean waitForBooleanNoSpuriousWakeup(){
        long timeLeftNs = BLOCKING_UPDATE_TIMEOUT_MS * NANOSECONDS_IN_MILLISECOND; // Recalculated each iteration.
        synchronized (textureAvailable) {
            // The flag is consumed, so one onFrameAvailable signal releases at most one update().
            // It is checked before waiting because the frame may already have arrived.
            if (textureAvailable.getAndSet(false)) {
                Log.d(TAG, "texture is Available and return");
                return true;
            }
            while (timeLeftNs > 0L) {
                long startNs = System.nanoTime();
                try {
                    long localTimeLeftMs = timeLeftNs / NANOSECONDS_IN_MILLISECOND;
                    // The remainder of a division by 1,000,000 is at most 999,999, so it fits an
                    // int. For example, 16,500,000 ns left becomes wait(16 ms, 500,000 ns).
                    int localTimeLeftNs = (int) (timeLeftNs % NANOSECONDS_IN_MILLISECOND); // Okay to cast since we know it can be no larger than 10^6-1.
                    textureAvailable.wait(localTimeLeftMs, localTimeLeftNs);
                } catch (InterruptedException unused) {
                    // Ignore and retry.
                }
                // wait() also returns on timeout, interrupt or a spurious wakeup, so only the flag
                // tells whether a frame came. The budget is then reduced by the real elapsed time,
                // and once 20 ms (20,000,000 ns) is used up the method returns false.
                if (textureAvailable.getAndSet(false)) {
                    Log.d(TAG, "wait for a few time then texture is Available and return");
                    return true;
                }
                timeLeftNs -= System.nanoTime() - startNs;
            }
        }
        Log.d(TAG, "can not wait for texture available");
        return false;
    }

    private void connectOnTextureAvailable() {
        if (mState.get() == SessionState.TextureConnected) {
            Log.d(TAG, "surface has initial, no need again.");
        } else {
            // The texture id is read only when the SurfaceTexture is first created, so later
            // setCameraTextureName calls do not rebind it. The listener and surface are still
            // handed to the service on every reconnect.
            if (null == mSTexture) {
                mSTexture = new SurfaceTexture(mTextureId.get());
                // Sets the listener to listen for whether a frame is available.
                mSTexture.setOnFrameAvailableListener(this);
                // The 1280x960 preview size becomes the texture's default buffer size.
                mSTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            }

            // Creates a Surface backed by the texture to receive the camera data.
            if (null == mSurface) {
                mSurface = new Surface(mSTexture);
            }

            // Sets the texture preview of the camera.
            try {
                hiARService.setHiARServiceListener(serviceListener);
                hiARService.setPreviewSurface(mSurface);
                Log.d(TAG, "connect to  HiARSessionManager");
            } catch (Exception e) {
                Log.d(TAG, "can not connect to  HiARSessionManager");
            }
        }

    }

    private void setDisplayListener() {
        // A null handler makes the display listener run on this thread's looper, so without a
        // looper nothing is registered.
        Looper looper = Looper.myLooper();
        DisplayManager displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
        if ((displayManager == null) || (looper == null)) {
            Log.e(TAG, "No DisplayManager available.");
            return;
        }
        // The listener of an earlier resume is replaced, not kept beside the new one.
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {

            }

            @Override
            public void onDisplayChanged(int displayId) {
                setDisplayGeometry(viewWidth, viewHeight);
            }

            @Override
            public void onDisplayRemoved(int displayId) {

            }
        };
        displayManager.registerDisplayListener(displayListener, null);
    }

    // Transforms the UV coordinates of the display.
    public void transformDisplayUvCoordinates(FloatBuffer uvCoords, FloatBuffer transformedUvCoords) {
        // UVs come in (u, v) pairs, and both buffers' positions advance as they are read and
        // written.
        if (uvCoords.remaining() % 2 != 0) {
            throw new IllegalArgumentException("Length of texCoords must be a multiple of 2.");
        }
        if (transformedUvCoords.remaining() < uvCoords.remaining()) {
            throw new IllegalArgumentException("Output buffer is smaller than input");
        }
        synchronized (syncObject) {
            // Slots 0-2 hold the input point and slots 3-5 the output. Slot 2 is never written, so
            // z stays 0.
            float[] tmpPoint = new float[6];
            // The transform shifts the center (0.5, 0.5) to the origin, rotates, and shifts back,
            // so the rotation turns the image about its center.
            HiARPose transform =
                    HiARPose.makeTranslation(0.5f, 0.5f, 0.0f)
                            .compose(GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA[displayRotation].inverse())
                            .compose(HiARPose.makeTranslation(-0.5f, -0.5f, 0.0f));

            while (uvCoords.hasRemaining()) {
                tmpPoint[0] = uvCoords.get();
                tmpPoint[1] = uvCoords.get();

                // Applies the crop ratio around the center.
                tmpPoint[0] = ((tmpPoint[0] - 0.5F) * cropArray[0]) + 0.5F;
                tmpPoint[1] = ((tmpPoint[1] - 0.5F) * cropArray[1]) + 0.5F;

                transform.transformPoint(tmpPoint, 0, tmpPoint, 3);

                transformedUvCoords.put(tmpPoint[3]);
                transformedUvCoords.put(tmpPoint[4]);

            }

        }

    }

    // GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA rotates UV coordinates according to the display rotation.
    private static final float SQRT_ONE_HALF = (float) Math.sqrt(0.5);
    private static final HiARPose ROTATE_Z_90 = HiARPose.makeRotation(0, 0, SQRT_ONE_HALF, SQRT_ONE_HALF);
    private static final HiARPose ROTATE_Z_180 = HiARPose.makeRotation(0, 0, 1, 0);
    private static final HiARPose ROTATE_Z_270 = HiARPose.makeRotation(0, 0, -SQRT_ONE_HALF, SQRT_ONE_HALF);
    /**
     * Indexed by Display.getRotation() (0 to 3), so the order must stay ROTATION_0, 90, 180, 270.
     * The crop is applied before this rotation.
     */
    private static final HiARPose[] GL_DEVICE_CAMERA_T_GL_DISPLAY_CAMERA =
            new HiARPose[] {
                ROTATE_Z_90,
                    HiARPose.IDENTITY,
                    ROTATE_Z_270,
                    ROTATE_Z_180
            };

    // Updates the crop ratio of current images on screen and the crop matrix of the projection matrix.
    private void updateCropRatios(int displayRotation, float width, float height) throws RemoteException{
        synchronized (syncObject) {
            this.displayRotation = displayRotation;
            HiARCameraIntrinsics intrinsics = hiARService.getCameraIntrinsics(0, this.displayRotation);
            if (intrinsics == null) {
                Log.e(TAG, "getCameraIntrinsicsNative ERROR! rotation = " + displayRotation + ", width = " + width + ", height = " + height);
                return;
            }
            // Aspect is measured in focal units. With width 1280, height 960 and fx = fy = 1000,
            // cameraAspect is 1.333. A 1080x1920 view has aspect 0.5625, so cropArray[0] becomes
            // 0.5625 / 1.333 = 0.4219 and cropArray[1] becomes 1. Only the axis that is too wide
            // for the view is cropped.
            float cameraAspect = (intrinsics.width / intrinsics.fx) / (intrinsics.height / intrinsics.fy);
            float viewAspect = width / height;
            if (viewAspect < cameraAspect) {
                cropArray[0] = viewAspect / cameraAspect;
                cropArray[1] = 1f;
            } else {
                cropArray[0] = 1f;
                cropArray[1] = cameraAspect / viewAspect;
            }

            viewGeometryChanged = true;
        }
    }

    private void projectionMatrixFromCameraIntrinsics(HiARCameraIntrinsics intrinsics, float[] projectionMatrix, int offset, float near, float far) {
        Log.d(TAG,"calProjectMatrix");
        float cx = intrinsics.cx;
        float cy = intrinsics.cy;
        float w = intrinsics.width;
        float h = intrinsics.height;
        float fx = intrinsics.fx;
        float fy = intrinsics.fy;
        // near / fx converts pixels to near-plane units. The offsets move the frustum by the
        // principal point's distance from the image center, and v is negated because image rows
        // grow downward while GL y grows upward. With w = 1280, cx = 640, near = 0.1 and fx =
        // 1000, the frustum spans -0.064 to 0.064 in x.
        float u_scale = near / fx;
        float v_scale = near / fy;
        float u_offset = (cx - w / 2F) * u_scale;
        float v_offset = -(cy - h / 2F) * v_scale;

        Matrix.setIdentityM(projectionMatrixScratch, 0);

        synchronized (syncObject) {
            // Dividing by the crop ratio stretches the cropped axis to fill clip space, matching
            // the UV crop. For example, 1 / 0.4219 is about 2.37.
            projectionMatrixScratch[0] = 1.0F / cropArray[0];
            projectionMatrixScratch[5] = 1.0F / cropArray[1];
        }

        Matrix.frustumM(projectionMatrixScratch, 16,
            -w * u_scale / 2 - u_offset, w * u_scale / 2 - u_offset,
            -h * v_scale / 2 - v_offset, h * v_scale / 2 - v_offset,
            near, far);
        // dest receives crop times frustum at offset, so it needs offset + 16 floats. The 32-float
        // scratch holds the crop at 0 and the frustum at 16. Its only caller, getProjectionMatrix,
        // holds syncObject.
        Matrix.multiplyMM(projectionMatrix, offset, projectionMatrixScratch, 0, projectionMatrixScratch, 16);
    }

    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        Intent explicitIntent = null;
        // Make sure only one match was found.
        if (resolveInfo != null && resolveInfo.size() == 1) {
            // Get component info and create ComponentName.
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent. Use the old one for extras and such reuse.
            explicitIntent = new Intent(implicitIntent);

            // Set the component to be explicit.
            explicitIntent.setComponent(component);
        } else {
            Log.d(TAG, "can not find the intent acceptor");
        }

        return explicitIntent;
    }

    public void arBindService(Context context) {
        Log.d(TAG, "arBindService");
        Intent resumeIntent = new Intent();
        resumeIntent.setPackage("com.huawei.hiarservice");
        resumeIntent.setAction("com.huawei.hiarservice.HI_ARCORE_SERVICE");

        Intent eIntent = createExplicitFromImplicitIntent(context, resumeIntent);
        // Without exactly one match the package-bound intent is bound as it is. With no service
        // installed bindService returns false, and arUnbindService still releases the connection.
        // Binding is asynchronous, so hiARService stays null until onServiceConnected runs.
        context.bindService(eIntent != null ? eIntent : resumeIntent, connection, Context.BIND_AUTO_CREATE);

    }

    public void arUnbindService(Context context) {
        Log.d(TAG, "arUnbindService");
        // onServiceDisconnected is not invoked for this voluntary unbind, so the exit timer does
        // not start.
        context.unbindService(connection);
    }
}
