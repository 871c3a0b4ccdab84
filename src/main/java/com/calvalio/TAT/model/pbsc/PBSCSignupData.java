package com.calvalio.TAT.model.pbsc;

/**
 * Plain holder pairing PBSCError options with a PBSCUser.
 */
public class PBSCSignupData {
    public PBSCError options;
    public PBSCUser user;
}
