/*
 * Represents a status as a subclass that carries an integer code: Idle 0, Running 1, Blocked 2,
 * Finished 3, Closed 3, Invalid -1, Active 1 and Waiting 2. Shared Finished, Closed and Invalid
 * instances are created once and reached through the Companion accessors; other kinds are created
 * with new.
 */
package app.order;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class StatusKind {
   /**
    * The code can be changed through setValue, so changing one of the shared instances from
    * Companion is visible to every holder of that instance.
    */
   private int  value;
    public static  final Accessors Companion =new Accessors(null);

    public static final class Idle extends StatusKind {

        public Idle() {
            super(0, null);
        }
    }

    public static final class Running extends StatusKind {

        public Running() {
            super(1, null);
        }
    }

    public static final class Blocked extends StatusKind {

        public Blocked() {
            super(2, null);
        }
    }

    public static final class Finished extends StatusKind {

        public Finished() {
            super(3, null);
        }
    }

    private static final Finished FINISHED = new Finished();

    public static final class Accessors {
        public Accessors(DefaultConstructorMarker marker) {
            this();
        }

        private Accessors() {
        }

        public final Finished getFinished() {
            return FINISHED;
        }

        public final Closed getClosed() {
            return CLOSED;
        }

        public final Invalid getInvalid() {
            return INVALID;
        }
    }

    public static final class Closed extends StatusKind {

        public Closed() {
            // Closed reuses code 3 from Finished, and Running and Active share 1, so the code
            // alone does not tell every kind apart.
            super(3, null);
        }
    }

    private static final Closed CLOSED = new Closed();


    public static final class Invalid extends StatusKind {

        public Invalid() {
            super(-1, null);
        }
    }


    private static final Invalid INVALID = new Invalid();

    /**
     * Subclasses call this constructor with a null marker; it only forwards the code to the
     * private constructor.
     */
    public StatusKind(int value, DefaultConstructorMarker marker) {
        this(value);
    }

    private StatusKind(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int i) {
        this.value = i;
    }

    public static   final class Active extends StatusKind {
        public Active() {
            super(1, null);
        }
    }

    public static  final class Waiting extends StatusKind {
        public Waiting() {
            super(2, null);
        }
    }
}
