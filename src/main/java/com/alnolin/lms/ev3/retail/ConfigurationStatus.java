/*
 * Declares three package-private constants for a configuration's load state, with no behaviour
 * attached.
 */
package com.alnolin.lms.ev3.retail;

enum ConfigurationStatus
        {
            CONFIGURATION_STATUS_NOT_LOADED,
            CONFIGURATION_STATUS_LOADED_SUCCESS,
            CONFIGURATION_STATUS_LOADED_ERROR
        }
