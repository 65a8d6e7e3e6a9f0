package eu.galrezo.primaerp.time.android;

/**
 * JUnit category of the time-tracking program's tests: they run in its build
 * (mvn test -Dflavour=timetracking), the others in the attendance build.
 */
public interface TimeTracking {
}
