// Stand-in for the survey-ads SDK's indicator positions (com.pollfish.constants.Position).
package com.pollfish.constants;

public enum Position {
    /**
     * Only one constant here; the SDK's enum has more positions.
     */
    MIDDLE_RIGHT
}
