/*
 * Parses a JSON string through MapParser into a basicIntegrity flag and an advice string. It
 * returns null when the text does not parse to a map or a value has the wrong type.
 */
package app.auth.user;

import checks.Preconditions;

import java.util.Map;

public final class IntegrityResult {
    private boolean basicIntegrity;
    private String advice;

    private IntegrityResult() {
    }

    public static IntegrityResult parse(String json) {
        Preconditions.checkNotEmpty(json);
        Map<String, Object> map = MapParser.parse(json);
        if (map == null) {
            return null;
        }
        try {
            IntegrityResult integrityResult = new IntegrityResult();
            Object value = map.get("basicIntegrity");
            // A missing key counts as false. A non-Boolean value throws ClassCastException, which
            // is caught below.
            integrityResult.basicIntegrity = value != null && ((Boolean)value).booleanValue();
            String advice = (String)map.get("advice");
            // Missing advice becomes an empty string, so getAdvice never returns null on a parsed
            // result.
            integrityResult.advice = advice == null ? "" : advice;
            return integrityResult;
        }
        catch (ClassCastException classCastException) {
            return null;
        }
    }

    public final boolean isBasicIntegrity() {
        return this.basicIntegrity;
    }

    public final String getAdvice() {
        return this.advice;
    }
}
