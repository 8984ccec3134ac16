/*
 * Turns each frame of keypoint model output into pose metrics: a cumulative activity score, a
 * smoothed movement energy, a 0 to 1 energy value, a visibility percentage, a body-presence
 * probability and a smoothed pose confidence. The host first passes a KeypointModelOutput to
 * setModelOutput, then calls evaluateModelOutput, which fills a 3-row point array (x, y,
 * confidence per body part) and runs the visibility, activity and pose-score steps against it. The
 * activity step keeps the previous pose, its timestamp and the last per-group velocities between
 * calls. Results are copied into outputAttributes, the map that getInferenceAttributes returns.
 */
package com.pelnorex.poseestimation.mlModel

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.pelnorex.poseestimation.BodyPartEnum
import com.pelnorex.poseestimation.EnergyLevelEnum
import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.RNPoseEstimationCameraView
import com.pelnorex.poseestimation.Utils
import com.pelnorex.poseestimation.mapper
import com.pelnorex.poseestimation.modeloutput.KeypointModelOutput
import com.pelnorex.poseestimation.modeloutput.ModelOutput

/**
 * Handles the logic for the body keypoint model.
 * This class implements MLModel
 * @param activity: Activity
 * @param modelConfig: KeypointModelConfig
 * @param cameraView: RNPoseEstimationCameraView
 */
class KeypointModel(private val activity: Activity, private val modelConfig: KeypointModelConfig, cameraView: RNPoseEstimationCameraView) :
    MLModel {

        /**
         * Stays null until setModelOutput is called; until then populateMPrintPointArray returns
         * without writing, so the point arrays keep their previous values.
         */
        private var modelOutput: KeypointModelOutput? = null
        override fun setModelOutput(modelOutput: ModelOutput) {
            // The cast throws ClassCastException for any other ModelOutput subtype.
            this.modelOutput = modelOutput as KeypointModelOutput
        }
        /**
         * Checks that the part with ordinal 0 lands in a small window around 18/36 of the output
         * width and 11/36 of the output height, widened by one cell on each side. For example,
         * with outputW and outputH of 96, the x window is 47..49 (48 exactly) and the y window is
         * 28..31 (29.33 floored and ceiled).
         */
        override fun checkValidityOfTest(): Boolean {
        // Uses the separate test array, so the rolling state in mPrintPointArray is left
        // untouched.
        this.populateMPrintPointArray(modelOutput, mPrintPointArrayTest)
        val detect_width_unit = (18.0 * modelConfig.outputW)/36.0
        val detect_height_unit = (11.0 * modelConfig.outputH)/36.0
        val fmin_xx = Math.floor(detect_width_unit)
        val fmax_xx = Math.ceil(detect_width_unit)
        val fmin_yy = Math.floor(detect_height_unit)
        val fmax_yy = Math.ceil(detect_height_unit)
        val acceptRangeMinX = fmin_xx-1
        val acceptRangeMaxX = fmax_xx+1
        val acceptRangeMinY = fmin_yy-1
        val acceptRangeMaxY =  fmax_yy+1
        val detectedPointX = mPrintPointArrayTest!![0][0].toDouble()
        val detectedPointY = mPrintPointArrayTest!![1][0].toDouble()
        var isValid = false
        if (detectedPointX>=acceptRangeMinX && detectedPointX<=acceptRangeMaxX) {
            // Y is only checked once X is inside its range; otherwise isValid stays false.
            isValid = detectedPointY >= acceptRangeMinY && detectedPointY <= acceptRangeMaxY
        }
        if(!isValid) {
            val logString = "Detected points are :" + mPrintPointArrayTest!![0][0].toString() + ", " + mPrintPointArrayTest!![1][0].toString()
            Log.e("ValidityCheck", logString)
        }
        return isValid
    }
    
    override fun getInferenceAttributes(): Map<String, Any> {
        return outputAttributes
    }
    /**
     * Called at the end of every evaluateModelOutput, so the map always reflects the latest frame;
     * bodyProb is truncated to an Int percentage.
     */
    fun assignVariablesToAttributes(): Unit {
        outputAttributes["score"] =activityScore
        outputAttributes["avgEnergy"] = avgEnergy
        outputAttributes["energyValue"] = energyValue
        outputAttributes["visibilityPercentage"] = visibilityPercentage
        outputAttributes["bodyProb"] = bodyProb.toInt()
        outputAttributes["poseScore"] = poseAverageScore
    }

    override fun writeModelOutputToFile(fileName: String) {
        // One line per body part: name, x, y and confidence of the last evaluated frame.
        val data = StringBuilder()
        for (bodyPart in BodyPartEnum.values()) {
            data.append(bodyPart.name).append(",").append(mPrintPointArray!![0][bodyPart.ordinal]).append(",")
                .append(mPrintPointArray!![1][bodyPart.ordinal]).append(",").append(mPrintPointArray!![2][bodyPart.ordinal]).append("\n")
        }
        Utils.writeDataToFile(data.toString(), fileName)
    }
    /**
     * getInferenceAttributes hands out this same instance, which is then overwritten in place on
     * every evaluation.
     */
    var outputAttributes: HashMap<String, Any> = HashMap()
  
    /**
     * Maps a model output index to a body part; filled once from the config's JSON in
     * initKeypointMap.
     */
    var bodyIndexMap:HashMap<Int,BodyPartEnum> =  HashMap<Int, BodyPartEnum>()
    /**
     * Its ordinals double as row indexes into the 3-row point arrays: 0 for x, 1 for y, 2 for
     * confidence.
     */
    enum class CoordType {
        X_POINT, Y_POINT, CONFIDENCE
    }
    /**
     * Visibility and bodyProb are recomputed only when inferenceCounter is a multiple of this
     * value, which is every fourth frame.
     */
    val METADATA_UPDATE_INTERVAL = 4
    var inferenceCounter = 0
    var visibilityPercentage = 0

    fun initKeypointMap(keypointMapString: String){
        // Gson parses JSON numbers in an untyped map as Double, which is why each value is cast to
        // Double before being converted to Int.
        val jObj = Gson().fromJson(keypointMapString, Map::class.java)
        for((key, value) in jObj) {
            val indexInteger = (value as Double).toInt()
            // Key is the body part name and value is its output index; a repeated index keeps the
            // last part assigned to it.
            bodyIndexMap[indexInteger] = mapper(key as String)
        }

    }


    val THRESHOLD_ENERGY = 0.0
    var activityScore = 0.0
    var lastPose: Array<FloatArray>? = null
    var lastPoseTime: Long = System.currentTimeMillis()
    var scoreEnabled: Boolean = (true)
    var THRESHOLD_PART_CONFIDENCE = 0.0// This variable decides how much we need to trust the detected confidence for a particular body parts
    val MINIMUM_VISIBLE_PARTS = 2// If fewer parts than this are detected, the average energy is halved instead of being updated
    /**
     * Neck is listed twice, so it carries double weight in this group's averages and in
     * getUpdatedProbability.
     */
    val BODY_CENTER = arrayOf<BodyPartEnum>(BodyPartEnum.neck, BodyPartEnum.neck, BodyPartEnum.leftHip, BodyPartEnum.rightHip)
    val BODY_TOP = arrayOf<BodyPartEnum>(BodyPartEnum.top, BodyPartEnum.neck)
    val BODY_LEFT = arrayOf<BodyPartEnum>(BodyPartEnum.leftElbow, BodyPartEnum.leftWrist)
    val BODY_RIGHT = arrayOf<BodyPartEnum>(BodyPartEnum.rightElbow, BodyPartEnum.rightWrist)
    val BODY_LEFT_LEG = arrayOf<BodyPartEnum>(BodyPartEnum.leftKnee, BodyPartEnum.leftAnkle)
    val BODY_RIGHT_LEG = arrayOf<BodyPartEnum>(BodyPartEnum.rightKnee, BodyPartEnum.rightAnkle)
    val BODY_LEGS = arrayOf<BodyPartEnum>(BodyPartEnum.leftKnee, BodyPartEnum.leftAnkle, BodyPartEnum.rightKnee, BodyPartEnum.rightAnkle)
    /**
     * BODY_GROUPS holds 12 parts across five groups and BODY2_GROUPS holds 8 parts across three;
     * calculateEnergy picks one of these sets for each frame.
     */
    val BODY_GROUPS = arrayOf<Array<BodyPartEnum>>(BODY_CENTER, BODY_LEFT, BODY_RIGHT, BODY_LEFT_LEG, BODY_RIGHT_LEG)
    val BODY_GROUPS_WEIGHT = arrayOf<Int>(5, 1, 1, 2, 2)
    val BODY2_GROUPS = arrayOf<Array<BodyPartEnum>>(BODY_CENTER, BODY_LEFT, BODY_RIGHT)
    val BODY2_GROUPS_WEIGHT = arrayOf<Int>(10, 1, 1)
    // Add more lines here if more arrays are there in above like BODY_GROUPS
    val BODY_GROUPS_ARRAY = arrayOf<Array<Array<BodyPartEnum>>>(BODY_GROUPS, BODY2_GROUPS) // Add more lines here if more arrays are there in above like BODY_GROUPS
    val BODY_GROUPS_WEIGHT_ARRAY = arrayOf<Array<Int>>(BODY_GROUPS_WEIGHT, BODY2_GROUPS_WEIGHT) // Add more lines here if more arrays are there in above like BODY_GROUPS_WEIGHT
    val BODY_BOTTOM = arrayOf<BodyPartEnum>(BodyPartEnum.leftHip, BodyPartEnum.rightHip)
    /* Body parts used for visibility calculation. */
    val BODY_VISIBILITY = arrayOf<BodyPartEnum>(BodyPartEnum.top, BodyPartEnum.neck, BodyPartEnum.rightShoulder, BodyPartEnum.rightElbow, BodyPartEnum.rightWrist, BodyPartEnum.leftShoulder, BodyPartEnum.leftElbow, BodyPartEnum.leftWrist, BodyPartEnum.rightHip, BodyPartEnum.leftHip)
   
    var energyValue = 0.0
    var avgEnergy = 0.0
    var bodyProb = 0.0 // smoothed share of visible body-center parts
    /**
     * Sized for the larger set and indexed by group position, so the three-group set shares slots
     * 0..2 with the five-group set.
     */
    var lastXVelocities = DoubleArray(BODY_GROUPS.size)
    var lastYVelocities = DoubleArray(BODY_GROUPS.size)
    var fileStartTime: Long = System.currentTimeMillis()
    var avgBodyLength = 0.0
    /**
     * Cached from modelConfig in init; used as the coordinate bounds in get2 and
     * calculateVisibility.
     */
    private var outputW:Int = 0
    private var outputH:Int = 0
    private var threshold:Double = 0.0
    var cameraView: RNPoseEstimationCameraView? = cameraView
    
    var mPrintPointArray: Array<FloatArray>? = null// to hold the predicted points
    var mPrintPointArrayTest: Array<FloatArray>? = null
    var poseAverageScore: Double = 0.0
   
    init {
        this.outputW = modelConfig.outputW
        this.outputH = modelConfig.outputH
        this.threshold = modelConfig.threshold
        this.THRESHOLD_PART_CONFIDENCE = this.threshold
        // Rows are x, y and confidence in CoordType order, with one column per BodyPartEnum
        // ordinal.
        mPrintPointArray = arrayOf<FloatArray>(FloatArray(BodyPartEnum.values().size), FloatArray(BodyPartEnum.values().size), FloatArray(BodyPartEnum.values().size))
        mPrintPointArrayTest = arrayOf<FloatArray>(FloatArray(BodyPartEnum.values().size), FloatArray(BodyPartEnum.values().size), FloatArray(BodyPartEnum.values().size))
        // Must run before any evaluation, because populateMPrintPointArray iterates over
        // bodyIndexMap.
        this.initKeypointMap(modelConfig.keypointMap)
        
    }
    private fun get2(x: Int, y: Int, m: Float): Float {
        // Returns -1 as a marker for coordinates outside the output grid; otherwise it returns m
        // unchanged.
        return if (x < 0 || y < 0 || x >= outputW || y >= outputH) -1f else m
    }

    /**
     * The order matters. Visibility reads the raw pose, while calculateActivityScore may overwrite
     * low-confidence parts with the previous pose before the pose score is averaged.
     */
    override fun evaluateModelOutput(): Unit {
        this.inferenceCounter++
        /*
       * Parse output data and populate points for each body part
       */
        populateMPrintPointArray(modelOutput, mPrintPointArray)
        if (mPrintPointArray == null) {
            return
        }
        val currentPose = mPrintPointArray
        if (inferenceCounter % METADATA_UPDATE_INTERVAL == 0) {
            calculateVisibility(currentPose!!)
        }
        calculateActivityScore(currentPose!!)
        this.getPoseAverageScore(currentPose!!)
        this.assignVariablesToAttributes()

    }

    fun populateMPrintPointArray(modelOutput: KeypointModelOutput?, pointArray: Array<FloatArray>?) {
        if(modelOutput == null) return

        // Assumes the keys 0..size-1 are all present; a gap makes the !! throw. Parts absent from
        // the map keep their earlier values.
        for(index in 0..bodyIndexMap.size-1) {
            val bodyIndex = bodyIndexMap[index]!!.ordinal
            val xy = modelOutput.getXY(index)
            val x_point= xy!!.first
            val y_point=xy.second
            val confidence = xy.third

            // Confidence is always stored. Coordinates at or below 0.1 confidence are zeroed so
            // unreliable points do not carry stale positions.
            pointArray!![2][bodyIndex] = confidence
            if (confidence > 0.1) {
                pointArray[0][bodyIndex] = x_point
                pointArray[1][bodyIndex] = y_point
            } else {
                pointArray[0][bodyIndex] = 0f
                pointArray[1][bodyIndex] = 0f
            }
        }

        // A 13-entry map is treated as having no neck output, so the neck is synthesized from the
        // shoulder midpoint. For example, shoulders at x 40 and 60 give a neck x of 50, and
        // confidences 0.8 and 0.6 give 0.7.
        if (bodyIndexMap.size == 13) {
            pointArray!![0][BodyPartEnum.neck.ordinal] = (pointArray[0][BodyPartEnum.leftShoulder.ordinal] + pointArray[0][BodyPartEnum.rightShoulder.ordinal]) / 2
            pointArray[1][BodyPartEnum.neck.ordinal] = (pointArray[1][BodyPartEnum.leftShoulder.ordinal] + pointArray[1][BodyPartEnum.rightShoulder.ordinal]) / 2
            pointArray[2][BodyPartEnum.neck.ordinal] = (pointArray[2][BodyPartEnum.leftShoulder.ordinal] + pointArray[2][BodyPartEnum.rightShoulder.ordinal]) / 2
        }
    }

    private fun setPoseValue(fromPose: Array<FloatArray>?, toPose: Array<FloatArray>?, type: CoordType, bodyPartEnum: BodyPartEnum?) {
        toPose!![type.ordinal][bodyPartEnum!!.ordinal] = fromPose!![type.ordinal][bodyPartEnum.ordinal]
    }

    
    fun getPoseValue(pose: Array<FloatArray>, type: CoordType, bodyPartEnum: BodyPartEnum): Float {
        return pose[type.ordinal][bodyPartEnum.ordinal]
    }


    /**
     * Plain mean over the group, including duplicated entries and parts with zeroed coordinates.
     */
    private fun getAveragePoseValue(bodyGroup: Array<BodyPartEnum>, pose: Array<FloatArray>, type: CoordType): Float {
        var sum = 0f
        for (bodyPart in bodyGroup) {
            sum += getPoseValue(pose, type, bodyPart)
        }
        return sum / bodyGroup.size
    }

    /*
     * Function to calculate the energy from the parameters
     */
    private fun calculateEnergyForVelocity(xVel: Double, yVel: Double, lastXVel: Double, lastYVel: Double, totalWeight: Int): Double {
        var energy = 0.0
        Log.d("ENERGY", String.format("ENERGY %d %.2f   %.2f   %.2f   %.2f", totalWeight, xVel, lastXVel, yVel, lastYVel))
        // Weighted change in horizontal velocity plus weighted absolute vertical velocity times
        // 1.8. For example, weight 5 with xVel 0.3, lastXVel 0.1 and yVel 0.2 gives 1.0 + 1.8 =
        // 2.8.
        energy += (totalWeight * Math.abs(xVel - lastXVel) + totalWeight * Math.abs(yVel) * 1.8)
        // Totals under 1 are treated as noise and dropped to zero.
        if (energy < 1) {
            Log.d("ENERGY", "ENERGY Did not meet the min cal criteria")
            energy = 0.0
        }
        return energy
    }


    /*
     * Function to calculate the velocity of the given body group per second, relative to the body length.
     */
    private fun calculateVelocityForBodyGroup(bodyGroup: Array<BodyPartEnum>, currentPose: Array<FloatArray>, lastPose: Array<FloatArray>, timeDiff: Long, bodyLength: Double, type: CoordType): Double {
        if (0.0 == bodyLength) {
            return 0.0
        }
        val lastPosition = getAveragePoseValue(bodyGroup, lastPose, type)
        val currentPosition = getAveragePoseValue(bodyGroup, currentPose, type)
        // Velocity in body lengths per second. For example, a 4-unit shift over 100 ms with a body
        // length of 40 gives 1000*4/100/40 = 1.0.
        return 1000 * (currentPosition - lastPosition) / timeDiff / bodyLength
    }

    // Energy is computed from the body group set whose parts are detected most confidently
    private fun calculateEnergy(currentPose: Array<FloatArray>, lastPose: Array<FloatArray>, timeDiff: Long,
                                bodyLength: Double): Double {
        var energy = 0.0
        val totalPart = Array(BODY_GROUPS_ARRAY.size) { 0 }
        val validPart = Array(BODY_GROUPS_ARRAY.size) { 0 }
        var maxConfidence = 0.0
        var betterBodyGroupIndex = 0
        // Picks the set with the highest share of parts above the confidence threshold. The strict
        // comparison keeps the earlier set on ties, and index 0 is used when nothing is visible.
        for (i in BODY_GROUPS_ARRAY.indices) {
            for (bodyGroup in BODY_GROUPS_ARRAY[i]) {
                for (bodyPart in bodyGroup) {
                    totalPart[i]++
                    if (getPoseValue(currentPose, CoordType.CONFIDENCE, bodyPart) > THRESHOLD_PART_CONFIDENCE) {
                        validPart[i]++
                    }
                }
            }
            val confidence = validPart[i].toDouble() / totalPart[i]
            if (confidence > maxConfidence) {
                maxConfidence = confidence
                betterBodyGroupIndex = i
            }
        }
        var lastXVel: Double
        var lastYVel: Double
        var xVel: Double
        var yVel: Double
        for ((index, bodyGroup) in BODY_GROUPS_ARRAY[betterBodyGroupIndex].withIndex()) {
            // Eligibility compares the whole set's valid-part count against half the group size
            // (integer division), so any set with at least one valid part passes for two-part
            // groups.
            if (validPart[betterBodyGroupIndex] >= bodyGroup.size / 2) {
                val weight = BODY_GROUPS_WEIGHT_ARRAY[betterBodyGroupIndex][index]
                Log.d("ENERGY", String.format("ENERGY Index: %d", index))
                xVel = calculateVelocityForBodyGroup(bodyGroup, currentPose, lastPose, timeDiff, bodyLength, CoordType.X_POINT)
                yVel = calculateVelocityForBodyGroup(bodyGroup, currentPose, lastPose, timeDiff, bodyLength, CoordType.Y_POINT)
                lastXVel = lastXVelocities[index]
                lastYVel = lastYVelocities[index]
                energy += calculateEnergyForVelocity(xVel, yVel, lastXVel, lastYVel, weight)
                // The running sum is capped at three times LEVEL5 after each group is added.
                if (energy > EnergyLevelEnum.LEVEL5.level * 3) {
                    energy = EnergyLevelEnum.LEVEL5.level * 3.toDouble()
                }
                // Velocities are stored only for eligible groups, so a skipped group keeps its
                // older value as the next frame's baseline.
                lastXVelocities[index] = xVel
                lastYVelocities[index] = yVel
            } else {
                Log.d("ENERGY", String.format("ENERGY Body group not eligible: %d", index))
            }
        }
        if (energy < THRESHOLD_ENERGY) {
            Log.d("ENERGY", "ENERGY below THRESHOLD_ENERGY")
            energy = 0.0
        }
        return energy
    }


    private fun checkIfMinPartsLimitCrossed(currentPose: Array<FloatArray>): Boolean {
        var count = 0
        for (bodyPart in BodyPartEnum.values()) {
            if (getPoseValue(currentPose, CoordType.CONFIDENCE, bodyPart) > THRESHOLD_PART_CONFIDENCE) count++
        }
        // The count is taken over every BodyPartEnum value, not just the energy groups.
        if (count >= MINIMUM_VISIBLE_PARTS) {
            return true
        }
        Log.d("ENERGY", "ENERGY Min part limit did not cross")
        return false
    }

    private fun calculateEnergyToScore(energy: Double, timeDiff: Long): Double {
        val rate: Int = when {
            energy > EnergyLevelEnum.LEVEL5.level -> 5
            energy > EnergyLevelEnum.LEVEL4.level -> 4
            energy > EnergyLevelEnum.LEVEL3.level -> 3
            energy > EnergyLevelEnum.LEVEL2.level -> 2
            energy > EnergyLevelEnum.LEVEL1.level -> 1
            else -> 0
        }
        // Turns the energy level into points per second and scales by elapsed time. For example,
        // rate 3 over 200 ms adds 0.6.
        return rate.toDouble() * timeDiff / 1000
    }

    
/* Return -1 in case the body length cannot be computed */
    private fun calculateBodyLength(pose: Array<FloatArray>): Double {
        // Requires a visible neck; measured either from neck to top or from neck to the hips
        if (getPoseValue(pose, CoordType.CONFIDENCE, BodyPartEnum.neck) > THRESHOLD_PART_CONFIDENCE) {
            // top
            return if (getPoseValue(pose, CoordType.CONFIDENCE, BodyPartEnum.top) > THRESHOLD_PART_CONFIDENCE) {
                // When the top is visible, the body length is estimated as three times the
                // neck-to-top distance. For example, neck (50,30) and top (50,20) give 30.
                val neckX = getPoseValue(pose, CoordType.X_POINT, BodyPartEnum.neck)
                val neckY = getPoseValue(pose, CoordType.Y_POINT, BodyPartEnum.neck)
                val topX = getPoseValue(pose, CoordType.X_POINT, BodyPartEnum.top)
                val topY = getPoseValue(pose, CoordType.Y_POINT, BodyPartEnum.top)
                (3 * Math.sqrt(Math.pow((topY - neckY).toDouble(), 2.0) + Math.pow((topX - neckX).toDouble(), 2.0))) // neck-to-top distance scaled by 3
            } else {
                for (bodyPart in BODY_BOTTOM) {
                    // Hips equal to the threshold still pass here, whereas the neck and top need
                    // to be strictly above it.
                    if (getPoseValue(pose, CoordType.CONFIDENCE, bodyPart) < THRESHOLD_PART_CONFIDENCE) {
                        return -1.0
                    }
                }
                val neckX = getPoseValue(pose, CoordType.X_POINT, BodyPartEnum.neck)
                val neckY = getPoseValue(pose, CoordType.Y_POINT, BodyPartEnum.neck)
                val hipX = getAveragePoseValue(BODY_BOTTOM, pose, CoordType.X_POINT)
                val hipY = getAveragePoseValue(BODY_BOTTOM, pose, CoordType.Y_POINT)
                // Straight distance from the neck to the midpoint of the two hips.
                Math.sqrt(Math.pow((hipY - neckY).toDouble(), 2.0) + Math.pow((hipX - neckX).toDouble(), 2.0))
            }
        }
        return -1.0
    }

    private fun updateLastPose(currentPose: Array<FloatArray>, lastPose: Array<FloatArray>?) {
        for (bodyPart in BodyPartEnum.values()) {
            setPoseValue(currentPose, lastPose, CoordType.CONFIDENCE, bodyPart)
            setPoseValue(currentPose, lastPose, CoordType.X_POINT, bodyPart)
            setPoseValue(currentPose, lastPose, CoordType.Y_POINT, bodyPart)
        }
    }

    private fun calculateActivityScore(currentPose: Array<FloatArray>): Double {
        val currentTime = System.currentTimeMillis()
        val timeDiff = currentTime - lastPoseTime
        // The first frame only seeds lastPose and returns without touching lastPoseTime, so the
        // second frame's timeDiff runs from construction time.
        if (null == lastPose) {
            lastPose = arrayOf(FloatArray(BodyPartEnum.values().size), FloatArray(BodyPartEnum.values().size), FloatArray(BodyPartEnum.values().size))
            updateLastPose(currentPose, lastPose!!)
            return 0.0
        }
        val bodyLength = calculateBodyLength(currentPose)
        if (-1.0 == bodyLength || 0.0 == bodyLength) {
            Log.d("ENERGY", "ENERGY bodylength not available")
            avgEnergy /= 2.0 // Average energy is halved for every uncountable instance
        } else {
            if (checkIfMinPartsLimitCrossed(currentPose)) {
                // avgBodyLength starts at 0, so the first valid frame records half its measured
                // length; after that, each frame halves the gap to the new value.
                avgBodyLength = (avgBodyLength + bodyLength) / 2

                // Low-confidence parts are copied from the previous pose into the current one so
                // they add no velocity. This modifies mPrintPointArray itself.
                setCurrentPoseToLastPoseForBelowThreshold(currentPose, lastPose!!)
                val energy = calculateEnergy(currentPose, lastPose!!, timeDiff, avgBodyLength)
                // Exponential average giving the new energy a 10% weight. For example, an average
                // of 10 and an energy of 20 give 11.
                avgEnergy = 9 * avgEnergy + energy
                avgEnergy /= 10
            } else {
                Log.d("ENERGY", "ENERGY Min part limit not available")
                avgEnergy /= 2.0 // Average energy is halved for every uncountable instance
            }
        }
        // Runs on every non-first frame, including ones whose body length or part count was
        // unusable.
        updateLastPose(currentPose, lastPose!!)
        if (scoreEnabled) {
            activityScore += calculateEnergyToScore(avgEnergy, timeDiff)
        }
        if (!scoreEnabled) {
            avgEnergy = 0.0
        }
        lastPoseTime = currentTime
        // Derived from avgEnergy after it has been reset, so a disabled score reports 0.
        energyValue = convertToEnergyValue()
        return activityScore
    }

    private fun setCurrentPoseToLastPoseForBelowThreshold(currentPose: Array<FloatArray>, lastPose: Array<FloatArray>) {
        for (bodyPart in BodyPartEnum.values()) {
            if (getPoseValue(currentPose, CoordType.CONFIDENCE, bodyPart) < THRESHOLD_PART_CONFIDENCE) {
                setPoseValue(lastPose, currentPose, CoordType.X_POINT, bodyPart)
                setPoseValue(lastPose, currentPose, CoordType.Y_POINT, bodyPart)
                setPoseValue(lastPose, currentPose, CoordType.CONFIDENCE, bodyPart)
            }
        }
    }

/*
     * Function to convert the average energy to an energy value between 0 and 1
     */
    private fun convertToEnergyValue(): Double {
        val energyMax: Double = EnergyLevelEnum.LEVEL5.level
        var res: Double
        // Energy at or above LEVEL4 is pinned to 0.75, the only value that checkMaxHits raises
        // further.
        if (avgEnergy >= EnergyLevelEnum.LEVEL4.level) {
            res = 0.75
        } else {
            // Logarithmic mapping below LEVEL4; an avgEnergy of 0 gives negative infinity, which
            // the clamp turns into 0.
            res = Math.log10(avgEnergy * 6.5 / energyMax)
            if (res < 0) {
                res = 0.0
            }
        }
        if (res == 0.75) {
            // A sustained 0.75 is raised step by step towards 1
            res = checkMaxHits(res)
        } else {
            // Any frame not at 0.75 clears the accumulated bonus and the timer.
            hitAdder = 0.0
            maxHitStartTime = 0
        }
        return res
    }

    /**
     * Bonus added on top of 0.75 while high energy is sustained; it is kept between frames.
     */
    private var hitAdder = 0.0
    private var maxHitStartTime: Long = 0
    private fun checkMaxHits(inputRatio: Double): Double {
        val MAX_HIT_DURATION: Long = 1000 // change this to increase duration of sustained energy
        val HIT_ADDER_INCREMENT = 0.05
        var ratio = inputRatio
        // The first pinned frame starts the timer. Each full second adds 0.05 and resets the
        // timer, which restarts on the next call.
        if (0L == maxHitStartTime) {
            maxHitStartTime = System.currentTimeMillis()
        }
        if (System.currentTimeMillis() - maxHitStartTime >= MAX_HIT_DURATION) {
            maxHitStartTime = 0
            hitAdder += HIT_ADDER_INCREMENT
        }
        ratio += hitAdder
        // After five increments (0.75 + 0.25) the value stays at 1.0.
        if (ratio > 1.0) {
            ratio = 1.0
        }
        return ratio
    }


    private fun calculateVisibility(currentPose: Array<FloatArray>) {
        // This formula will be calculating visibility based on visible number of body parts and their positions
        var visibleBodyPartCount = 0
        val visibleBodyParts = ArrayList<BodyPartEnum>()
        for (bodyPart in BODY_VISIBILITY) {
            if (getPoseValue(currentPose, CoordType.CONFIDENCE, bodyPart) > THRESHOLD_PART_CONFIDENCE) {
                visibleBodyPartCount++
                visibleBodyParts.add(bodyPart)
            }
        }
        // Count share scaled by 1.3 and capped. For example, 6 of 10 visible parts gives 0.78,
        // while 8 already reaches 1.
        var res: Double = visibleBodyPartCount * 1.3 / (BODY_VISIBILITY.size)
        if (res > 1.0) {
            res = 1.0
        }
        val visibleBodyPartsCenterX = getAveragePoseValue(BODY_TOP, currentPose, CoordType.X_POINT)
        val visibleBodyPartsCenterY = getAveragePoseValue(BODY_TOP, currentPose, CoordType.Y_POINT)
        // Distance from the top/neck average to the target point at the horizontal centre and 20%
        // down the frame; outputW / 2 is integer division.
        val currentDistFromOptimal = Math.sqrt(Math.pow(visibleBodyPartsCenterY - outputH * 0.2, 2.0) + Math.pow((visibleBodyPartsCenterX - outputW / 2).toDouble(), 2.0))
        // Distance from the target point to a bottom corner, used as the normaliser.
        val farthestDistFromOptimal = Math.sqrt(Math.pow(outputH * 0.8, 2.0) + Math.pow(outputW.toDouble() / 2, 2.0))
        var inverseRatioFromOptimal = currentDistFromOptimal / farthestDistFromOptimal
        // Within 20% of that distance counts as fully centred; beyond it the score falls linearly,
        // reaching 0.2 at the corner.
        inverseRatioFromOptimal = if (inverseRatioFromOptimal < 0.2) 1.0 else 1.2 - inverseRatioFromOptimal
        res += inverseRatioFromOptimal
        // Count and position terms are averaged. For example, 0.78 and 0.7 give 0.74, which is 74
        // percent.
        res /= 2.0
        visibilityPercentage = (res * 100).toInt()
        val bodyCenterX = getAveragePoseValue(BODY_CENTER, currentPose, CoordType.X_POINT).toDouble()
        val bodyCenterY = getAveragePoseValue(BODY_CENTER, currentPose, CoordType.Y_POINT).toDouble()
        val predictedBodyProb = getUpdatedProbability(BODY_CENTER, currentPose)
        // Smoothed with a one-fifth weight for the new value, and updated only on visibility
        // frames.
        bodyProb = (4 * bodyProb + predictedBodyProb) / 5
    }


    // Returns the percentage of parts in the body group whose confidence is above the threshold
    private fun getUpdatedProbability(bodyGroup: Array<BodyPartEnum>, currentPose: Array<FloatArray>): Double {
        var sum = 0.0
        for (bodyPart in bodyGroup) {
            // Uses threshold, which init also copies into THRESHOLD_PART_CONFIDENCE, so both tests
            // agree unless that field is changed later.
            if (getPoseValue(currentPose, CoordType.CONFIDENCE, bodyPart) > threshold) {
                sum += 100.0
            }
        }
        // Returns 0 to 100. With neck counted twice in BODY_CENTER, a visible neck alone yields
        // 50.
        return sum / (bodyGroup.size)
    }

        // Updates the smoothed average of the pose confidences
    private fun getPoseAverageScore(pose: Array<FloatArray>): Double {
        // Mean confidence over every body part column, including parts the keypoint map never
        // fills.
        val avg_pose_confidence_score = pose[2].average()
        val alpha = 0.2
        // Exponential average with alpha 0.2. For example, a previous score of 0.5 and a new mean
        // of 0.8 give 0.56.
        poseAverageScore = (1-alpha) * poseAverageScore + alpha * avg_pose_confidence_score
        return poseAverageScore
    }

}
