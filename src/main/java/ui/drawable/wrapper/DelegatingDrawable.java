/*
 * Abstract Drawable base that routes state, level, padding, size and color-filter calls to a
 * drawable kept in a package-visible field. The field is checked on every call rather than once,
 * so subclasses may set, swap or clear it at any time without other bookkeeping.
 */
package ui.drawable.wrapper;

import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.TintAwareDrawable;

// Forwards calls to the wrapped drawable when one is set, else uses Drawable's own behaviour.
abstract class DelegatingDrawable extends Drawable implements TintAwareDrawable{
    /**
     * Target of the forwarding; null means there is no target and the inherited behaviour applies.
     */
    Drawable delegate;

    @Override
    public void clearColorFilter() {
    if(delegate!=null) {
    delegate.clearColorFilter();
    return ;
    }
    super.clearColorFilter();
    }

    @Override
    public Drawable getCurrent() {
    if(delegate!=null) {
    return delegate.getCurrent();
    }
    return super.getCurrent();
    }

    @Override
    public int getMinimumHeight() {
    if(delegate!=null) {
    return delegate.getMinimumHeight();
    }
    return super.getMinimumHeight();
    }

    @Override
    public int getMinimumWidth() {
    if(delegate!=null) {
    return delegate.getMinimumWidth();
    }
    return super.getMinimumWidth();
    }

    @Override
    public boolean getPadding(Rect padding) {
    if(delegate!=null) {
    return delegate.getPadding(padding);
    }
    return super.getPadding(padding);
    }

    @Override
    public int[] getState() {
    // With a delegate, the returned array is the delegate's state rather than one held by this
    // drawable.
    if(delegate!=null) {
    return delegate.getState();
    }
    return super.getState();
    }

    @Override
    public Region getTransparentRegion() {
    if(delegate!=null) {
    return delegate.getTransparentRegion();
    }
    return super.getTransparentRegion();
    }

    @Override
    public void jumpToCurrentState() {
    // Without a delegate nothing happens, since the superclass is not called here.
    if(delegate !=null)
delegate.jumpToCurrentState();
    }

    @Override
    protected boolean onLevelChange(int level) {
    if(delegate!=null) {
    // Forwards through setLevel so the delegate records the level and runs its own level handling;
    // its result becomes this drawable's answer.
    return delegate.setLevel(level);
    }
    return super.onLevelChange(level);
    }

    @Override
    public void setChangingConfigurations(int configs) {
    if(delegate!=null) {
    delegate.setChangingConfigurations(configs);
    return ;
    }
    super.setChangingConfigurations(configs);
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
    if(delegate!=null) {
    delegate.setColorFilter(color, mode);
    return ;
    }
    super.setColorFilter(color, mode);
    }


    @Override
    public boolean setState(int[] stateSet) {
        if(delegate!=null) {
            return delegate.setState(stateSet);
        }
        return super.setState(stateSet);
    }
}
