/*
 * Bundles three values of one type, named safe, current and locked, with an integer progress
 * setting. The constructors copy the given safe or current value into the others, and updateLock
 * later copies current into locked; every other method just reads or writes one field.
 */
package es.ixveza.customTypes;

public class ParamValues<T> {

    T safeValue;
    T currentValue;

    T lockedValue;
    int progressValue;

    /**
     * Leaves all three values null and progress at 0.
     */
    public ParamValues() {
    }

    /**
     * Initialize all the inner values to the given value, and the progress to 0
     */
    public ParamValues(T safe) {
        this.safeValue = safe;
        this.currentValue = safe;
        this.lockedValue = safe;
        this.progressValue = 0;
    }

    public ParamValues(T safe, T current) {
        this.safeValue = safe;
        this.currentValue = current;
        // Locked starts equal to current, not to safe.
        this.lockedValue = current;
        this.progressValue = 0;
    }

    public ParamValues(T safe, T current, int progressValue) {
        this.safeValue = safe;
        this.currentValue = current;
        this.lockedValue = current;
        this.progressValue = progressValue;
    }

    public T getSafeValue() {
        return safeValue;
    }

    public void setSafeValue(T safeValue) {
        this.safeValue = safeValue;
    }

    public T getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(T currentValue) {
        this.currentValue = currentValue;
    }
    public T getLockedValue() {
        return lockedValue;
    }

    public void setLockedValue(T lockedValue) {
        this.lockedValue = lockedValue;
    }


    /**
     * Updates the lock setting the current value to the locked value
     */
    public void updateLock(){
        // Copies current into locked; current itself stays as it was.
        setLockedValue(getCurrentValue());
    }

    public int getProgressValue() {
        return progressValue;
    }

    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
    }

}
