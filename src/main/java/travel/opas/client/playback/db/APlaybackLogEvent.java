package travel.opas.client.playback.db;

/**
 * A playback log entry keyed by owner and type, with two optional strings. Subclasses choose which
 * strings take part in compare().
 */
public abstract class APlaybackLogEvent {
    protected final int mOwner;
    protected final String mCustom1;
    protected final String mCustom2;
    protected final int mType;

    protected final long mTimestamp;

    protected APlaybackLogEvent(int owner, int type, String custom1, String custom2, long timestamp) {
        mOwner = owner;
        mType = type;
        mCustom1 = custom1;
        mCustom2 = custom2;
        mTimestamp = timestamp;
    }

    @Override
    public String toString() {
        return "owner=" + mOwner + " type=" + mType + " custom1=" + mCustom1 + " custom2=" + mCustom2;
    }

    /**
     * Matches when owner and type are equal and each enabled custom field is equal, with two nulls
     * counting as equal. The flags come from this object, not other. A null other never matches.
     */
    public boolean compare(APlaybackLogEvent other) {
        // if pointer links to same object
        if (other == this) {
            return true;
        }

        boolean customField1Compare = compareField1();
        boolean customField2Compare = compareField2();

        // we can't compare with other type
        if (other == null || !(other.mOwner == mOwner && other.mType == mType)) {
            return false;
        }

        // compare part1
        if (customField1Compare) {
            if (other.mCustom1 != null && mCustom1 != null) {
                if (!other.mCustom1.equals(mCustom1)) {
                    return false;
                }
            } else if (other.mCustom1 != null || mCustom1 != null) {
                // one of cus is not null
                return false;
            }
        }

        if (customField2Compare) {
            // compare part2
            if (other.mCustom2 != null && mCustom2 != null) {
                if (!other.mCustom2.equals(mCustom2)) {
                    return false;
                }
            } else if (other.mCustom2 != null || mCustom2 != null) {
                // one of cus2 is not null
                return false;
            }
        }

        return true;
    }

    protected abstract boolean compareField1();

    protected abstract boolean compareField2();
}
