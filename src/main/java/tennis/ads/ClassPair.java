/*
 * Identifies a key class together with its serialization class. Two pairs are equal only when both
 * classes match, and hashCode hashes the same two fields so that equal pairs hash alike. toString
 * presizes its builder with 26 extra chars, the length of the separator; for names Foo and Bar
 * that gives 32.
 */
package tennis.ads;

import java.util.Objects;

public final class ClassPair {
    public final Class keyClass;
    public final Class serialClass;

    public ClassPair(Class keyClass, Class serialClass) {
        this.keyClass = keyClass;
        this.serialClass = serialClass;
    }

    public final boolean equals(Object object) {
        if (!(object instanceof ClassPair)) {
            return false;
        }

        ClassPair other = (ClassPair) object;

        return other.keyClass.equals(keyClass) && other.serialClass.equals(serialClass);
    }

    public final int hashCode() {
        return Objects.hash(keyClass, serialClass);
    }

    public final String toString() {
        String keyName = keyClass.getSimpleName();
        String serialName = serialClass.getSimpleName();
        int totalLength = keyName.length() + serialName.length() + 26;
        StringBuilder builder = new StringBuilder(totalLength);
        return builder.append(keyName).append(" with serialization type: ").append(serialName).toString();
    }
}
