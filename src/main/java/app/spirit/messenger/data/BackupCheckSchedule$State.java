/*
 * Immutable pair of an integer stage and a long next value, compared and hashed field by field.
 */
package app.spirit.messenger.data;

public final class BackupCheckSchedule$State {

    public final int stage;
    public final long next;

    public BackupCheckSchedule$State(int stage, long next) {
        this.stage = stage;
        this.next = next;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BackupCheckSchedule$State)) return false;
        BackupCheckSchedule$State that = (BackupCheckSchedule$State) o;
        // Equal only when both stage and next match.
        return this.stage == that.stage && this.next == that.next;
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.stage);
        // Mixes stage then next with multiplier 31, using the same two fields as equals, so equal
        // states always hash alike.
        result = 31 * result + Long.hashCode(this.next);
        return result;
    }

    @Override
    public final String toString() {
        return "State(stage=" + this.stage + ", next=" + this.next + ")";
    }
}
