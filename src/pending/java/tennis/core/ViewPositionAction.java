/*
 * Moves a positioned view to fixed coordinates when invoked. Depending on mode, it either sets the
 * view's X and Y directly or passes them to the target's setPosition.
 */
package tennis.core;

import android.view.View;

public final class ViewPositionAction extends BaseLambda implements SingleArgFunction {

    @Override
    public final Object invoke(Object obj) {
        // Only mode 0 sets the View coordinates directly; any other mode uses setPosition.
        switch (mode) {
            case 0:
                {
                    PositionedView target = (PositionedView) obj;
                    View view = target.view;
                    view.setX(this.x);
                    view.setY(y);
                    return UnitValue.INSTANCE;
                }
            default:
                {
                    PositionedView target = (PositionedView) obj;
                    target.setPosition(this.x, y);
                    return UnitValue.INSTANCE;
                }
        }
    }

    public final int mode;
    public final int x;

    public final int y;

    public ViewPositionAction(int x, int y, int mode) {
        super(1);
        this.mode = mode;
        this.x = x;
        this.y = y;
    }

}
