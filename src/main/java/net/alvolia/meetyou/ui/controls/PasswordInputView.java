/*
 * Password field that draws its own cells instead of its text: vertical lines split the width into
 * passwordLength cells, and a filled dot is drawn in each cell up to the number of characters
 * typed. onTextChanged keeps that count and triggers a redraw. Colours and sizes come from XML
 * attributes, with fallbacks taken from resources. Each setter updates its field, and its paint
 * where one is used, then invalidates the view. onDraw does not call the EditText's own drawing,
 * so the typed characters are never shown.
 */
package net.alvolia.meetyou.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import net.alvolia.meetyou.R;

/**
 * 密码输入控件
 */
public class PasswordInputView extends EditText {

    private final Paint passwordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int fixedPaintStyle = Paint.ANTI_ALIAS_FLAG;

    /**
     * Character count of the current text; onDraw draws one dot per character.
     */
    private int textLength;
    private int borderColor;
    private float borderWidth;
    private float borderHeight;
    private float borderRadius;
    private int passwordLength;
    private int passwordColor;
    private float passwordWidth;
    private float passwordRadius;

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        int defaultBorderColor = resources.getColor(R.color.divider_color);
        float defaultBorderWidth = resources.getDimension(R.dimen.password_border_height);
        this.borderHeight=resources.getDimension(R.dimen.password_border_height);

        int defaultPasswordColor = resources.getColor(R.color.text_color);
        float defaultPasswordWidth = resources.getDimension(R.dimen.password_point);
        float defaultPasswordRadius = resources.getDimension(R.dimen.password_point_radius);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.PasswordInputView, 0, 0);

        try {
            // Styleable attributes are read by index. Border radius falls back to 3.0 and password
            // length to 6 when they are not set.
            borderColor = a.getColor(1,
                    defaultBorderColor);
            borderWidth = a.getDimension(0,
                    defaultBorderWidth);
            borderRadius = a.getDimension(2,
                    3.0f);

            // Must be above zero, because onDraw divides the width by it.
            passwordLength = a.getInt(3,
                    6);
            passwordColor = a.getColor(5,
                    defaultPasswordColor);
            passwordWidth = a.getDimension(4,
                    defaultPasswordWidth);
            passwordRadius = a.getDimension(6,
                    defaultPasswordRadius);
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws.
            a.recycle();
        }

        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        passwordPaint.setStrokeWidth(passwordWidth);
        passwordPaint.setStyle(Paint.Style.FILL);
        passwordPaint.setColor(passwordColor);
        this.setSingleLine(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        // The dividers are drawn at stroke width 1 on every pass, whatever borderWidth holds.
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(1);

        // 密码格分隔线
        for (int i = 1; i < passwordLength; i++) {
            // Integer division places the lines. For example, width 300 with 6 cells gives lines
            // at 50, 100, 150, 200 and 250.
            float startX=width * i / passwordLength;
            canvas.drawLine(startX, 0, startX, height, borderPaint);
        }

        // 密码圆点
        float cY = height / 2;
        // Half a cell width, again by integer division, so width 300 with 6 cells gives 25. Dot
        // centres then fall at 25, 75, 125 and so on.
        float dX=width / passwordLength / 2;
        for (int i = 0; i < textLength; i++) {
            float cX=width * i / passwordLength + dX;
            // passwordWidth serves as the dot radius here.
            canvas.drawCircle(cX, cY, passwordWidth, passwordPaint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The stored count is what onDraw reads, and invalidate schedules the redraw showing the
        // new dot count.
        textLength = text.toString().length();
        invalidate();
    }

    /**
     * 重置
     */
    public void initTextLength(){
        // Clearing the text also runs onTextChanged. The explicit zero and invalidate reset the
        // dots directly.
        setText("");
        textLength = 0;
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.borderPaint.setColor(borderColor);
        invalidate();
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        this.borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    public float getBorderRadius() {
        return borderRadius;
    }

    public void setBorderRadius(float borderRadius) {
        this.borderRadius = borderRadius;
        invalidate();
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    /**
     * The new count re-splits the width on the next draw. It does not limit how many characters
     * can be entered.
     */
    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
        invalidate();
    }

    public int getPasswordColor() {
        return passwordColor;
    }

    public void setPasswordColor(int passwordColor) {
        this.passwordColor = passwordColor;
        passwordPaint.setColor(passwordColor);
        invalidate();
    }

    public float getPasswordWidth() {
        return passwordWidth;
    }

    /**
     * Sets both the dot radius used in onDraw and the paint's stroke width.
     */
    public void setPasswordWidth(float passwordWidth) {
        this.passwordWidth = passwordWidth;
        passwordPaint.setStrokeWidth(passwordWidth);
        invalidate();
    }

    public float getPasswordRadius() {
        return passwordRadius;
    }

    public void setPasswordRadius(float passwordRadius) {
        this.passwordRadius = passwordRadius;
        invalidate();
    }
}
