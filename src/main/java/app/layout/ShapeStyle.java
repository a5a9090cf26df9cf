/*
 * Plain, mutable bag of drawing style values with public fields and simple defaults.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

public class ShapeStyle
{
    public int borderWidth=1;
    public int gap=1;
    public int borderColor=0xFFE6E6E6;
    public int textColor=0xFFFFFFFF;
    public int shadowColor=0xFF000000;
    
    public float textSize=12f;
    
    /**
     * Boxed, so these two can be null, which the primitive fields cannot.
     */
    public Integer backgroundColor;
    public Integer accentColor;
    public float padding;
    public float margin;
    public float radius;
    public float shadowRadius;
    
    public boolean visible;
    public boolean shadowEnabled;
    
    public String title;
    
    public List items=new ArrayList();
}
