/*
 * Serializable holder for how a piece of text is drawn, with defaults set on a new instance and a
 * copy constructor that duplicates every setting.
 */
package fenlario.com.stickers;

import java.io.Serializable;

public class TextStyle implements Serializable
{

    /**
     * Defaults to 3; the meaning of the number is left to the code that reads it.
     */
    private int alignment = 3;
    private String fontPath = "fonts/Luckiest Guy.ttf";
    private float lineSpacing = 1.0f;
    private String text;
    /**
     * A new instance has textColor and strokeWidth at 0 and text at null.
     */
    private int textColor;
    private float textSize = 54;
    private int strokeWidth;

    public TextStyle()
    {
    }

    /**
     * Copies every field, so changes to the copy leave the source unchanged; text is an immutable
     * String that both share.
     */
    public TextStyle(TextStyle copy)
    {
        this.text = copy.getText();
        this.textColor = copy.getTextColor();
        this.alignment = copy.alignment;
        this.textSize = copy.textSize;
        this.lineSpacing = copy.lineSpacing;
        this.strokeWidth = copy.strokeWidth;
        this.fontPath = copy.fontPath;
    }

    public int getAlignment()
    {
        return this.alignment;
    }

    public float getLineSpacing()
    {
        return this.lineSpacing;
    }

    public String getText()
    {
        return this.text;
    }

    public int getTextColor()
    {
        return this.textColor;
    }

    public float getTextSize()
    {
        return this.textSize;
    }

    public int getStrokeWidth()
    {
        return this.strokeWidth;
    }

    public String getFontPath()
    {
        return this.fontPath;
    }

    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
    }

    public void setLineSpacing(float lineSpacing)
    {
        this.lineSpacing = lineSpacing;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setTextColor(int textColor)
    {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
    }

    public void setStrokeWidth(int strokeWidth)
    {
        this.strokeWidth = strokeWidth;
    }

    public void setFontPath(String fontPath)
    {
        this.fontPath = fontPath;
    }
}
