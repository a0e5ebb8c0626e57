package app.resource;

import com.quatetor.mobile.R;

/**
 * Styleable attribute sets and their indexes for ShSwitchView, taken from R.
 */
public final class StyleableIds {
    public static final int[] ShSwitchView = R.styleable.ShSwitchView;
    public static final int ShSwitchView_tintColor = R.styleable.ShSwitchView_tintColor;
    public static final int ShSwitchView_outerStrokeWidth = R.styleable.ShSwitchView_outerStrokeWidth;
    public static final int ShSwitchView_shadowSpace = R.styleable.ShSwitchView_shadowSpace;
}
