/*
 * Draws a movable cross hair across the whole view as four segments that stop short of a central
 * gap, and lets the user drag it. Each segment is a four-float array (start x, start y, end x, end
 * y). onDraw fills any missing arrays around the view centre, and the update methods rebuild them
 * around mLastX and mLastY. A drag starts only after a down within 50 px of the centre and a long
 * press from the gesture detector, which also vibrates; up or cancel ends it.
 */
package de.selviria.usbcam.modules.camerapreview.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import de.selviria.usbcam.R

class CrossHairsView : View {

    constructor (context: Context?) : super(context) {
        initialize()
    }

    constructor (context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor (context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    /**
     * Null until the first onDraw or resetLines; Canvas.drawLines reads each array as one segment,
     * so each must hold exactly four values.
     */
    private var leftHorizontalLine : FloatArray? = null
    private var rightHorizontalLine : FloatArray? = null
    private var topVerticalLine : FloatArray? = null
    private var bottomVerticalLine : FloatArray? = null

    /**
     * Current cross hair centre in view pixels: the view centre at first, the finger while
     * dragging, and shifted by onSizeChanged.
     */
    private var mLastX: Float = 0f
    private var mLastY: Float = 0f

    private val innerPaint = Paint().apply {
        setColor(Color.WHITE)
        setStrokeWidth(1f)
    }

    /**
     * Each segment is stroked first with this 7 px black paint, then with the 1 px white one on
     * top, leaving a white line with a dark edge.
     */
    private val outerPaint = Paint().apply {
        setColor(Color.BLACK)
        setStrokeWidth(7f)
    }

    private var gestureDetector: GestureDetector? = null
    /**
     * Both flags must be true before moves drag the lines, and up or cancel clears both.
     */
    private var isTouchOnCrossHairs = false
    private var isLongPressedActive = false




    /**
     * Read from resources on every call; this is the gap between the centre and the inner end of
     * each horizontal segment.
     */
    private fun getCrossHairHorizontalSpace(): Float {
        return context.resources.getDimension(R.dimen.cross_hair_horizontal_space)
    }

    private fun getCrossHairVerticalSpace(): Float {
        return context.resources.getDimension(R.dimen.cross_hair_vertical_space)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Only null arrays are filled, so a position set by dragging or resizing survives later
        // redraws.
        initializeLines()

        canvas?.let { drawCrossHairs(it) }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A down off the centre returns false, so this view does not take the gesture and the
        // touch goes to views below.
        return if (event?.action == MotionEvent.ACTION_DOWN) {
            if (!isTouchOnCrossHairs) {
                checkIsTouchOnCrossHairs(event)
            }
            if (isTouchOnCrossHairs) {
                if (!isLongPressedActive) {
                    // The detector gets the down and the end of the gesture. onLongPress then
                    // fires from the detector's own timeout while the finger is held.
                    gestureDetector?.onTouchEvent(event)
                }
                true
            } else {
                false
            }
        } else if (event != null && event.action == MotionEvent.ACTION_MOVE && isLongPressedActive && isTouchOnCrossHairs){
            updateCrossHairs(event.x, event.y)
            true
        } else if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            // An up or cancel before the timeout drops the pending long press. Both flags are
            // cleared, so every new drag needs a fresh hit on the centre and a fresh long press.
            gestureDetector?.onTouchEvent(event)
            isLongPressedActive = false
            isTouchOnCrossHairs = false
            true
        } else {
            true
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keep the cross hairs at the same position relative to the view's center
        mLastX -= ((oldw - w) / 2).toFloat()
        mLastY -= ((oldh - h) / 2).toFloat()
        // Example: growing from 1080 to 1920 wide gives (1080 - 1920) / 2 = -420, so a centred x
        // of 540 becomes 960. Only arrays already built are rebuilt; null ones are left for
        // onDraw.
        leftHorizontalLine?.let { updateLeftHorizontalLine(mLastX, mLastY) }
        rightHorizontalLine?.let { updateRightHorizontalLine(mLastX, mLastY) }
        topVerticalLine?.let { updateTopVerticalLine(mLastX, mLastY) }
        bottomVerticalLine?.let { updateBottomVerticalLine(mLastX, mLastY) }
        invalidate()
    }



    /**
     * Unlike initializeLines, this rebuilds all four segments even when they exist.
     */
    fun resetLines() {
        mLastY = (height / 2).toFloat()
        mLastX = (width / 2).toFloat()
        initializeLeftHorizontalLine()
        initializeRightHorizontalLine()
        initializeTopVerticalLine()
        initializeBottomVerticalLine()
        invalidate()
    }

    private fun drawCrossHairs(canvas: Canvas) {
        drawLineOnCanvas(canvas, leftHorizontalLine)
        drawLineOnCanvas(canvas, topVerticalLine)
        drawLineOnCanvas(canvas, rightHorizontalLine)
        drawLineOnCanvas(canvas, bottomVerticalLine)
    }

    private fun drawLineOnCanvas(canvas: Canvas, line: FloatArray?) {
        line?.let {
            canvas.drawLines(it, outerPaint)
            canvas.drawLines(it, innerPaint)
        }
    }

    private fun initialize() {
        initializeGestureDetector()
    }

    private fun initializeGestureDetector() {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Called from the detector's timeout while the finger stays down.
            override fun onLongPress(e: MotionEvent) {
                isLongPressedActive = true
                if (isTouchOnCrossHairs) {
                    vibrate()
                }
            }
        })
    }

    /**
     * Only a null left segment resets mLastX and mLastY, so the four checks assume the arrays are
     * built together.
     */
    private fun initializeLines() {
        if (leftHorizontalLine == null) {
            mLastY = (height / 2).toFloat()
            mLastX = (width / 2).toFloat()
            initializeLeftHorizontalLine()
        }
        if (rightHorizontalLine == null) {
            initializeRightHorizontalLine()
        }
        if (topVerticalLine == null) {
            initializeTopVerticalLine()
        }
        if (bottomVerticalLine == null) {
            initializeBottomVerticalLine()
        }
    }

    private fun initializeLeftHorizontalLine() {
        // With width 1080 this segment runs from x 0 to 540 minus the space; width / 2 is integer
        // division, so odd sizes round the centre down.
        val startX = width / 2 - getCrossHairHorizontalSpace()
        val startY = (height / 2).toFloat()
        leftHorizontalLine = floatArrayOf(0f, startY, startX, startY)
    }

    private fun initializeRightHorizontalLine() {
        val startX = width / 2 + getCrossHairHorizontalSpace()
        val startY = (height / 2).toFloat()
        val endX = width.toFloat()
        val endY = (height / 2).toFloat()
        rightHorizontalLine = floatArrayOf(startX ,startY, endX, endY)
    }

    private fun initializeTopVerticalLine() {
        val startX = (width / 2).toFloat()
        val startY = 0f
        val endX = (width / 2).toFloat()
        val endY = height / 2 - getCrossHairVerticalSpace()
        topVerticalLine = floatArrayOf(startX, startY, endX, endY)
    }

    private fun initializeBottomVerticalLine() {
        val startX = (width / 2).toFloat()
        val startY = height / 2 + getCrossHairVerticalSpace()
        val endX = (width / 2).toFloat()
        val endY = height.toFloat()
        bottomVerticalLine = floatArrayOf(startX, startY, endX, endY)
    }

    private fun updateCrossHairs(x: Float, y: Float) {
        mLastY = y
        mLastX = x
        updateLeftHorizontalLine(x, y)
        updateRightHorizontalLine(x, y)
        updateTopVerticalLine(x, y)
        updateBottomVerticalLine(x, y)
        invalidate()
    }


    private fun updateLeftHorizontalLine(x: Float, y: Float) {
        leftHorizontalLine = floatArrayOf(0f, y, x - getCrossHairHorizontalSpace(), y)
    }

    private fun updateRightHorizontalLine(x: Float, y: Float) {
        rightHorizontalLine = floatArrayOf(x + getCrossHairHorizontalSpace(), y, width.toFloat(), y)
    }

    private fun updateTopVerticalLine(x: Float, y: Float) {
        topVerticalLine = floatArrayOf(x, 0f, x, y - getCrossHairVerticalSpace())
    }

    private fun updateBottomVerticalLine(x: Float, y: Float) {
        bottomVerticalLine = floatArrayOf(x, y + getCrossHairVerticalSpace(), x, height.toFloat())
    }



    /**
     * The centre is read from the arrays: x from the top segment, y from the left one. With the
     * centre at (540, 960), a down at (580, 1000) hits and one at (600, 960) misses. A miss leaves
     * the flag unchanged.
     */
    private fun checkIsTouchOnCrossHairs(event: MotionEvent?) {
        event?.let {
            val x = topVerticalLine!![0]
            val y = leftHorizontalLine!![1]
            val acceptedTouchRadius = 50f
            val inRangeOfX = it.x >= x - acceptedTouchRadius && it.x <= x + acceptedTouchRadius
            val inRangeOfY = it.y >= y - acceptedTouchRadius && it.y <= y + acceptedTouchRadius
            if (inRangeOfX && inRangeOfY) {
                isTouchOnCrossHairs = true
            }
        }
    }

    /**
     * Vibrates for 75 ms, using a one-shot VibrationEffect on API 26 and later and the plain
     * duration call before that.
     */
    private fun vibrate() {
        val millis = 75L

        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(millis)
        }
    }
}
