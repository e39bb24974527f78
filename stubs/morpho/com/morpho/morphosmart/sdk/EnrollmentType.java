// Stand-in for the MorphoSmart device SDK (a device SDK that no registry serves):
// How many acquisitions an enrolment takes.
package com.morpho.morphosmart.sdk;

public enum EnrollmentType {
    ONE_ACQUISITIONS
}
