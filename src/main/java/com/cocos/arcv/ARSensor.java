/*
 * Turns the device's game rotation vector sensor into an orientation quaternion stored as x, y, z,
 * w. enable registers for samples at the fastest rate. onSensorChanged drops samples until
 * readings settle or three seconds pass, then reorders the quaternion, corrects it for the display
 * rotation and expresses it relative to a reference orientation. The result is handed to getQuat
 * under lockObj. recenter and updateDisplayRotation set the status to PREPARE so the next accepted
 * sample becomes the new reference, and updateDisplayRotation also restarts the settling wait.
 */
package com.cocos.arcv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.LinkedList;

public class ARSensor implements SensorEventListener {
    final String TAG = "CocosARSensor";
    private SensorManager mSensorManager;
    Context context;
    boolean listenerRegistered = false;
    Sensor sensor;
    float []quat = new float[]{0.f,0.f,0.f,1.f}; //old orientation , result
    /**
     * Reference orientation. Its inverse is applied to every output, so the pose at recenter time
     * reads as identity.
     */
    float []recenterQuat = new float[]{0.f,0.f,0.f,1.f}; // recenter

    /**
     * UNKNOWN before the first enable, PREPARE while waiting for a sample to use as the reference,
     * FINISH once that sample is captured.
     */
    public enum RecenterStatus {
        UNKNOWN,
        PREPARE,
        FINISH,
    }
    RecenterStatus recenterStatus = RecenterStatus.UNKNOWN;
    int currentDisplayRotation = android.view.Surface.ROTATION_90; //default

    /**
     * Guards the hand-off of quat between onSensorChanged and getQuat. Each result is a new array,
     * so the lock only has to cover swapping the reference.
     */
    Object lockObj = new Object();

    /**
     * -1 means no sample has arrived since the last enable or reset; the first sample's time
     * starts the three-second wait.
     */
    long sensorDataFirstReceivedTimeMS = -1;
    LinkedList<Float> quatQueueX = new LinkedList<Float>();
    LinkedList<Float> quatQueueY = new LinkedList<Float>();
    LinkedList<Float> quatQueueZ = new LinkedList<Float>();
    /**
     * While true, each sample is fed to statisticQuatData. It is cleared once a stable sample is
     * seen and stays off until enable or resetStatisticsData re-arms it.
     */
    boolean isStatisticDataStability = true;
    private void resetStatisticsData(){
        isStatisticDataStability = true;
        sensorDataFirstReceivedTimeMS = -1;
        quatQueueX.clear();
        quatQueueY.clear();
        quatQueueZ.clear();
    }

    // Returns true once the new sample stays close to the mean of the last samples.
    private boolean statisticQuatData(float []quat){
        // The test runs only once ten samples are queued, so the earliest possible true comes on
        // the eleventh sample. A queue is trimmed only when it holds more than ten, so at test
        // time it holds exactly the ten samples before the current one.
        final int maxNum = 10;
        boolean rv = false;
        if(quatQueueX.size() > maxNum){
            quatQueueX.poll();
        }
        if(quatQueueY.size() > maxNum){
            quatQueueY.poll();
        }
        if(quatQueueZ.size() > maxNum){
            quatQueueZ.poll();
        }
        if(quatQueueX.size() >= maxNum && quatQueueY.size() >= maxNum && quatQueueZ.size() >= maxNum){
            float sumX = 0;
            float sumY = 0;
            float sumZ = 0;
            for(int i = 0;i < maxNum; i++){
                sumX += quatQueueX.get(i);
                sumY += quatQueueY.get(i);
                sumZ += quatQueueZ.get(i);
            }

            final float meanX = sumX / maxNum;
            final float meanY = sumY / maxNum;
            final float meanZ = sumZ / maxNum;
            // Each of x, y and z must lie within 0.002 of its mean; w is not checked. Example: a
            // mean of 0.1000 and a sample of 0.1015 give 1.5, truncated to 1, which passes; 0.1025
            // gives 2.5, truncated to 2, which fails.
            final float diffXValue = Math.abs(quat[0] - meanX) * 1000;
            final float diffYValue = Math.abs(quat[1] - meanY) * 1000;
            final float diffZValue = Math.abs(quat[2] - meanZ) * 1000;
            int diffX = (int)(diffXValue);
            int diffY = (int)(diffYValue);
            int diffZ = (int)(diffZValue);

            if(diffX < 2 && diffY < 2 && diffZ < 2){
                rv = true;
            }
        }

        quatQueueX.offer(quat[0]);
        quatQueueY.offer(quat[1]);
        quatQueueZ.offer(quat[2]);
        return rv;
    }
    public ARSensor(Context context) {
        this.context = context;
    }

    /**
     * Both quaternions restart at identity. The sensor manager and sensor are looked up only on
     * the first call. An existing registration is dropped first, so the listener is never
     * registered twice.
     */
    public void enable() {
        recenterQuat = new float[]{0.f,0.f,0.f,1.f};
        quat = new float[]{0.f,0.f,0.f,1.f};
        if(mSensorManager == null){
            //init sensor
            mSensorManager =(SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if(sensor == null){
                Log.e(TAG, "Sensor is null (TYPE_GAME_ROTATION_VECTOR/TYPE_ROTATION_VECTOR) !!!");
                recenterStatus = RecenterStatus.FINISH;
                quat = new float[]{0.f, 0.f, 0.f, 1.f};
            }
        }

        if(listenerRegistered){
            mSensorManager.unregisterListener(this);
        }
        listenerRegistered = true;
        recenterStatus = RecenterStatus.PREPARE;
        // Resetting the timestamp restarts the three-second wait; the stability queues are not
        // cleared here.
        sensorDataFirstReceivedTimeMS = -1;

        mSensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_FASTEST);
        isStatisticDataStability = true;
    }

    public void disable() {
        if(listenerRegistered){
            mSensorManager.unregisterListener(this);
            listenerRegistered = false;
        }
        isStatisticDataStability = false;
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == this.sensor.getType()){
            //check
            if(sensorDataFirstReceivedTimeMS < 0){
                sensorDataFirstReceivedTimeMS = System.currentTimeMillis();
                Log.d(TAG, "Sensor Data Begin");
            }
            float []quatSet = new float[]{0,0,0,1.f};
            try{
                // Android fills quatSet as w, x, y, z. If it rejects the value array and that
                // array has more than four entries, the first four are converted instead;
                // otherwise quatSet stays at identity.
                SensorManager.getQuaternionFromVector(quatSet,event.values);
            }catch(IllegalArgumentException e){
                if(event.values.length > 4){
                    float []vector = new float[4];
                    vector[0] = event.values[0];
                    vector[1] = event.values[1];
                    vector[2] = event.values[2];
                    vector[3] = event.values[3];
                    SensorManager.getQuaternionFromVector(quatSet,vector);
                }
            }

            boolean isStabilityTemp = true;

            // When the test is not armed, isStabilityTemp stays true, so samples are never held
            // back by it.
            if(isStatisticDataStability){
                isStabilityTemp = statisticQuatData(quatSet);
                if(isStabilityTemp){
                    isStatisticDataStability = false;
                }
            }

            long curTimeMS = System.currentTimeMillis();

            // Skip samples until the data is stable or 3 seconds have passed.
            if((curTimeMS - sensorDataFirstReceivedTimeMS) < 3000 && !isStabilityTemp){
                return;
            }

            // Moves w from slot 0 to slot 3 and shifts the vector part down, giving the x, y, z, w
            // layout used by multiplyQuat. The local names hold the old slot values, not the axes
            // they are named after.
            float w,x,y,z;
            x = quatSet[0];
            y = quatSet[1];
            z = quatSet[2];
            w = quatSet[3];
            quatSet[0] = y;
            quatSet[1] = z;
            quatSet[2] = w;
            quatSet[3] = x;

            // Every handled rotation first multiplies by 90 degrees about X. For 90 and 270 it
            // then turns 90 degrees about Z, one way or the other. Then (x,y) becomes (-y,x) for
            // 90, (y,-x) for 270 and (-x,-y) for 180. Any other rotation value leaves the sample
            // unchanged.
            if(currentDisplayRotation == android.view.Surface.ROTATION_0){
                float []quatRotate = getQuatFromAngle((float)(Math.PI / 2),new float[]{1,0,0});
                quatSet = multiplyQuat(quatRotate,quatSet);
            }else if(currentDisplayRotation == android.view.Surface.ROTATION_90){
                float []quatRotate1 = getQuatFromAngle((float)(Math.PI / 2),new float[]{1,0,0});
                float []quatRotate2 = getQuatFromAngle((float)(Math.PI / 2),new float[]{0,0,1});
                quatSet = multiplyQuat(quatRotate1,quatSet);
                quatSet = multiplyQuat(quatRotate2,quatSet);
                x = quatSet[0];
                y = quatSet[1];
                quatSet[0] = -y;
                quatSet[1] = x;
            }else if(currentDisplayRotation == android.view.Surface.ROTATION_270){
                float []quatRotate1 = getQuatFromAngle((float)(Math.PI / 2),new float[]{1,0,0});
                float []quatRotate2 = getQuatFromAngle((float)(-Math.PI / 2),new float[]{0,0,1});
                quatSet = multiplyQuat(quatRotate1,quatSet);
                quatSet = multiplyQuat(quatRotate2,quatSet);
                x = quatSet[0];
                y = quatSet[1];
                quatSet[0] = y;
                quatSet[1] = -x;
            }else if(currentDisplayRotation == android.view.Surface.ROTATION_180){
                float []quatRotate = getQuatFromAngle((float)(Math.PI / 2),new float[]{1,0,0});
                quatSet = multiplyQuat(quatRotate,quatSet);
                x = quatSet[0];
                y = quatSet[1];
                quatSet[0] = -x;
                quatSet[1] = -y;
            }

            // The first accepted sample after PREPARE becomes the reference, so the output for
            // that same sample is (0,0,0,1).
            if(recenterStatus == RecenterStatus.PREPARE){
                recenterQuat[0] = quatSet[0];
                recenterQuat[1] = quatSet[1];
                recenterQuat[2] = quatSet[2];
                recenterQuat[3] = quatSet[3];
                recenterStatus = RecenterStatus.FINISH;
                Log.d(TAG,"Trigger recenter...:currentDisplayRotation:" + currentDisplayRotation);
            }

            {
                //calculate
                quatSet = multiplyQuat(invertQuat(recenterQuat),quatSet);
                // inverse(reference) times sample is the rotation relative to the reference. The
                // new array replaces quat rather than being copied into the old one.
                synchronized (lockObj){
                    quat = quatSet;
                }
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    /**
     * Logs a quaternion as Euler angles in degrees, via getEulerAngles.
     */
    private void printQuat(String name,float []quat){
        float []eangles = new float[3];
        getEulerAngles(eangles,quat);
        Log.d(TAG,"printQuat-EulerAngles-"+name+":"+Math.toDegrees(eangles[0])+","+Math.toDegrees(eangles[1])+","+Math.toDegrees(eangles[2]));
    }


    /**
     * Clears the stability data and the first-sample time. After a rotation change, samples are
     * held back again until they are stable or three seconds pass, and then the next one becomes
     * the reference.
     */
    public void updateDisplayRotation(int displayRotation) {
        resetStatisticsData();
        currentDisplayRotation = displayRotation;
        recenterStatus = RecenterStatus.PREPARE;
        Log.d(TAG,"updateDisplayRotation:"+displayRotation);
    }
    float[] getQuat(){
        // Without a sensor, no sample can finish a pending recenter, so it completes here with
        // identity output.
        if(sensor == null && recenterStatus == RecenterStatus.PREPARE) {
            recenterStatus = RecenterStatus.FINISH;
            quat = new float[]{0.f, 0.f, 0.f, 1.f};
        }
        float []rv;
        {
            synchronized (lockObj){
                rv = quat;
            }
        }
        return rv;
    }
    /**
     * Hamilton product q1*q2 on x, y, z, w arrays; applied as rotations, q2 acts first and then
     * q1.
     */
    float[] multiplyQuat(float []q1,float []q2){
        float []rv = {0,0,0,1.f};
        rv[0]=q2[3] * q1[0] + q2[0] * q1[3] + q2[2] * q1[1] - q2[1] * q1[2];
        rv[1]=q2[3] * q1[1] + q2[1] * q1[3] + q2[0] * q1[2] - q2[2] * q1[0];
        rv[2]=q2[3] * q1[2] + q2[2] * q1[3] + q2[1] * q1[0] - q2[0] * q1[1];
        rv[3]=q2[3] * q1[3] - q2[0] * q1[0] - q2[1] * q1[1] - q2[2] * q1[2];
        return rv;
    }

    /**
     * Axis-angle to quaternion; n should be unit length. Example: pi/2 about (1,0,0) gives about
     * (0.7071, 0, 0, 0.7071).
     */
    private float[] getQuatFromAngle(float r,float []n) {
        float []q = new float[4];
        q[0] = n[0] * (float)Math.sin(r * 0.5f);
        q[1] = n[1] * (float)Math.sin(r * 0.5f);
        q[2] = n[2] * (float)Math.sin(r * 0.5f);
        q[3] = (float)Math.cos(r * 0.5f);
        return q;
    }

    /**
     * test is xy + zw. Beyond ±0.499999 the Z angle is ±90 degrees and the other two angles can't
     * be told apart, so X is set to 0 and Y is taken from atan2(x, w).
     */
    private void getEulerAngles(float [] euler,float [] q){
        final float test = q[0]*q[1] + q[2]*q[3];
        float angles_x = 0,angles_y=0,angles_z=0;
        if (test > 0.499999) {
            // singularity at north pole
            angles_x=0;
            angles_y=(float)(2 * Math.atan2(q[0],q[3]));
            angles_z=(float) Math.toRadians(90);
        } else if (test < -0.499999) {
            // singularity at south pole
            angles_x=0;
            angles_y=(float)(-2 * Math.atan2(q[0],q[3]));
            angles_z=(float) Math.toRadians(-90);
        } else {

            angles_x=(float) Math.atan2(2*q[0]*q[3]-2*q[1]*q[2] , 1 - 2*q[0]*q[0] - 2*q[2]*q[2]);
            angles_y=(float) Math.atan2(2*q[1]*q[3]-2*q[0]*q[2] , 1 - 2*q[1]*q[1] - 2*q[2]*q[2]);
            angles_z=(float) Math.asin(2*test);
        }
        euler[0] = angles_x;
        euler[1] = angles_y;
        euler[2] = angles_z;
    }
    /**
     * For a unit quaternion this is just the conjugate. An all-zero input returns all zeros
     * instead of dividing by zero.
     */
    private float[] invertQuat(float []q) {
        float []rv = new float[4];

        final float d = q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3];
        final float invDivisor = d != 0 ? 1 / d : 0;

        // conjugate divided by the squared norm
        rv[0] = -q[0] * invDivisor;
        rv[1] = -q[1] * invDivisor;
        rv[2] = -q[2] * invDivisor;
        rv[3] = q[3] * invDivisor;
        return rv;
    }
    /**
     * Only marks PREPARE; the reference is taken from the next sample that gets past the settling
     * wait.
     */
    public void recenter() {
        recenterStatus = RecenterStatus.PREPARE;
    }
    public RecenterStatus getRecenterStatus(){
        return recenterStatus;
    }
}
