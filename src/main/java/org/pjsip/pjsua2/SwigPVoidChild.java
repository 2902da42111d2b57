package org.pjsip.pjsua2;

/**
 * this class extends
 * SWIGTYPE_p_void 
 * to bind also custom 
 * user data
 */
public class SwigPVoidChild extends SWIGTYPE_p_void {

    /**
     * Public and mutable; may hold null, since the constructor never checks it.
     */
    public String userData;

    public SwigPVoidChild(String userData) {
        super();
        this.userData = userData;
    }

}
