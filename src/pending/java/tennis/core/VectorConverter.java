/*
 * Single function class whose invoke performs one of several conversions, chosen by converterType.
 * The public constants use types 0 to 15. They convert values to and from the holders od, pd and
 * qd, and map a View to its parent or to a tagged owner. Paired constants are inverses. Types 16
 * to 18 are reachable only through the (arity, converterType) constructor. The rc4 constructor
 * selects 19, which runs the default branch.
 */
package tennis.core;

import android.view.View;
import android.view.ViewParent;

import com.garvozo.games.sports.free.tennis.clash.R;

public final class VectorConverter extends z82 implements gl1 {
    /**
     * Each constant uses arity 1 and a converterType from 0 to 15 in declaration order. The case
     * with the same number in invoke does its work.
     */
    public static final VectorConverter FloatToVector = new VectorConverter(1, 0);
    public static final VectorConverter VectorToFloat = new VectorConverter(1, 1);
    public static final VectorConverter IntOffsetToVector = new VectorConverter(1, 2);
    public static final VectorConverter VectorToIntOffset = new VectorConverter(1, 3);
    public static final VectorConverter IntSizeToVector = new VectorConverter(1, 4);
    public static final VectorConverter VectorToIntSize = new VectorConverter(1, 5);
    public static final VectorConverter IntToVector = new VectorConverter(1, 6);
    public static final VectorConverter VectorToInt = new VectorConverter(1, 7);
    public static final VectorConverter OffsetToVector = new VectorConverter(1, 8);
    public static final VectorConverter VectorToOffset = new VectorConverter(1, 9);
    public static final VectorConverter RectToVector4 = new VectorConverter(1, 10);
    public static final VectorConverter Vector4ToRect = new VectorConverter(1, 11);
    public static final VectorConverter TextRangeToVector = new VectorConverter(1, 12);
    public static final VectorConverter VectorToTextRange = new VectorConverter(1, 13);
    public static final VectorConverter ViewToParentView = new VectorConverter(1, 14);
    public static final VectorConverter ViewToOwner = new VectorConverter(1, 15);

    // Selects which conversion invoke performs.
    public final int converterType;

    /**
     * The rc4 argument is not stored; this constructor always selects type 19.
     */
    public VectorConverter(rc4 rc4) {
        super(1);
        this.converterType = 19;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.converterType;
        switch (i) {
            case 0:
                return new od(((Number) obj).floatValue());
            case 1:
                return Float.valueOf(((od) obj).a);
            case 2:
                // Unpack the two 32-bit halves of the packed value.
                long packedValue = ((s32) obj).a;
                int i2 = s32.c;
                return new pd((int) (packedValue >> 32), (int) (packedValue & 4294967295L));
            case 3:
                pd pd = (pd) obj;
                pd.getClass();
                // This is the reverse of case 2: each component goes through yh2.n before ox8.a
                // packs the pair into one long.
                long m = ox8.a(yh2.n(pd.a), yh2.n(pd.b));
                return new s32(m);
            case 4:
                // Splits the value the same way as case 2, taking the high 32 bits first and the
                // low 32 bits second. For example, (5 << 32) | 3 gives 5 and 3, and a low half of
                // 0xFFFFFFFF becomes -1 after the int cast.
                long packedValue2 = ((z32) obj).a;
                return new pd((int) (packedValue2 >> 32), (int) (packedValue2 & 4294967295L));
            case 5:
                pd pd2 = (pd) obj;
                pd2.getClass();
                // This is the reverse of case 4: each component goes through yh2.n, then h29.d
                // packs them.
                long d = h29.d(yh2.n(pd2.a), yh2.n(pd2.b));
                return new z32(d);
            case 6:
                return new od(((Number) obj).intValue());
            case 7:
                return Integer.valueOf((int) ((od) obj).a);
            case 8:
                long j = ((ax2) obj).a;
                // ax2.b and ax2.c extract the two components from the packed long; case 9 repacks
                // them with k35.d.
                return new pd(ax2.b(j), ax2.c(j));
            case 9:
                pd pd3 = (pd) obj;
                pd3.getClass();
                long d2 = k35.d(pd3.a, pd3.b);
                return new ax2(d2);
            case 10:
                pg3 pg3Var = (pg3) obj;
                pg3Var.getClass();
                float f = pg3Var.a;
                float f2 = pg3Var.b;
                // Copies the four values a to d straight across, and case 11 copies them back in
                // the same order.
                return new qd(f, f2, pg3Var.c, pg3Var.d);
            case 11:
                qd qdVar = (qd) obj;
                qdVar.getClass();
                float f3 = qdVar.a;
                float f4 = qdVar.b;
                float f5 = qdVar.c;
                float f6 = qdVar.d;
                return new pg3(f3, f4, f5, f6);
            case 12:
                long packedValue3 = ((wz3) obj).a;
                // wz3.d gives the first component and wz3.b the second; case 13 repacks them
                // through ov5.f.
                return new pd(wz3.d(packedValue3), wz3.b(packedValue3));
            case 13:
                pd pd4 = (pd) obj;
                pd4.getClass();
                long f7 = ov5.f(pd4.a, pd4.b);
                return new wz3(f7);
            case 14:
                View view = (View) obj;
                view.getClass();
                ViewParent parent = view.getParent();
                // Returns null when there is no parent or when the parent is not a View, as with
                // the root of a window's hierarchy.
                View view2 = parent instanceof View ? (View) parent : null;
                return view2;
            case 15:
                View view3 = (View) obj;
                view3.getClass();
                Object tag = view3.getTag(R.id.view_tree_on_back_pressed_dispatcher_owner);
                // Returns null when no tag is stored under this id or when the tag is not a jy2.
                jy2 jy2Var = tag instanceof jy2 ? (jy2) tag : null;
                return jy2Var;
            case 16:
                ((mn3) obj).getClass();
                // Always returns false, after getClass throws for a null argument.
                return Boolean.FALSE;
            case 17:
                // Cases 17 and 18 both throw whatever ek0.j builds from the argument.
                throw ek0.j(obj);
            case 18:
                throw ek0.j(obj);
            default:
                ((v92) obj).getClass();
                z21 z21Var = at3.a;
                return ho4.a;
        }
    }

    /**
     * arity is passed to z82. converterType picks the case in invoke, and values outside 0 to 18
     * take the default branch.
     */
    public VectorConverter(int arity, int converterType) {
        super(arity);
        this.converterType = converterType;
    }
}
