package com.calvalio.TAT.model.pbsc;

/**
 * Plain holder pairing a PBSCError with a PBSCUser.
 */
public class PBSCSignupData {
    public PBSCError error;
    public PBSCUser user;
}
