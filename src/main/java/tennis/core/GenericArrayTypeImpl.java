/*
 * Implements GenericArrayType for any component Type, canonicalized through Gson's $Gson$Types on
 * construction. Equality defers to $Gson$Types.equals against any GenericArrayType, and the hash
 * is the component's hash. toString appends "[]", so a java.util.List<java.lang.String> component
 * prints as java.util.List<java.lang.String>[].
 */
package tennis.core;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Types;

public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {
    public final Type componentType;

    public GenericArrayTypeImpl(Type type) {
        this.componentType = $Gson$Types.canonicalize(type);
    }

    public final boolean equals(Object obj) {
        return obj instanceof GenericArrayType && $Gson$Types.equals(this, (GenericArrayType) obj);
    }

    public final Type getGenericComponentType() {
        return this.componentType;
    }

    public final int hashCode() {
        return this.componentType.hashCode();
    }

    public final String toString() {
        return $Gson$Types.typeToString(this.componentType).concat("[]");
    }
}
