/*
 * Keeps every text the high-availability tool prints or prompts with, one constant per message.
 * Each constant stores a java.text.MessageFormat pattern, and getMessage fills its numbered
 * placeholders from its arguments in order. A caller must therefore pass as many arguments as the
 * text has markers, in the same order.
 */
package com.esri.arcgis.portal;

import java.text.MessageFormat;

public enum Messages {
    INVALID_PARAMETER("Invalid parameter."),
    INIT_CREATE_SITE("Creating a high-availability site on machine {0}."),
    INIT_CREATE_SITE_NOTE("The other machines of the site must have the portal installed and running."),
    INIT_JOIN_SITE("Joining machine {0} to the high-availability site."),
    INPUT_SHARED_CONTENT_FOLDER("Enter the shared content folder:"),
    INPUT_LOADBALANCER_URL("Enter the load balancer URL:"),
    INPUT_PRIVATE_PORTAL_URL("Enter the private portal URL:"),
    INPUT_OTHER_MACHINES_NAMES("Enter the names of the other machines of the site:"),
    INVALID_LOADBALANCER_URL("Invalid load balancer URL: {0}"),
    LOADBALANCER_URL_NOT_REARCHABLE("The load balancer URL {0} can not be reached."),
    INVALID_PRIVATE_PORTAL_URL("Invalid private portal URL: {0}"),
    PRIVATE_PORTAL_URL_NOT_REARCHABLE("The private portal URL {0} can not be reached."),
    CREATE_SITE_ALREADY_EXISTS_STATUS("The site already exists on this machine. Check its status instead."),
    CREATE_SITE_ALREADY_EXISTS_JOIN("The site already exists. Join machine {0} to it instead."),
    /**
     * The only text with two placeholders: getMessage("m1", "m2,m3") gives "Machine m1 must not be
     * in the list of other machines: m2,m3".
     */
    CREATE_SITE_MACHINE_IN_LIST("Machine {0} must not be in the list of other machines: {1}"),
    SITE_NOT_EXISTS("The high-availability site does not exist."),
    SHARED_CONTENT_FOLDER("Shared content folder"),
    LOADBALANCER_URL("Load balancer URL"),
    PRIVATE_PORTAL_URL("Private portal URL"),
    OTHER_MACHINES_NAMES("Other machines"),
    IF_CONTINUE("Continue? (Y/N)"),
    IF_CONTINUE_YES_NO("Do you want to continue? (Y/N)"),
    EXIT_PORTALHA("Exiting."),
    START_PORTALHA("Updating the site configuration. This can take several minutes."),
    STOP_PORTALHA("Stopping the portal so that the new configuration takes effect."),
    FINISH_SUCCESS_PORTALHA("The site configuration finished successfully. Start the portal again."),
    SHARED_CONTENT_FOLDER_EMPTY("The shared content folder is empty."),
    SHARED_CONTENT_FOLDER_NOT_EXISTS("The shared content folder {0} does not exist."),
    SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS("The shared content folder {0} can not be written."),
    SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER("The shared content folder {0} has no content items folder."),
    HA_NOT_CONFIGURED("High availability is not configured on machine {0}."),
    DELETE_SITE("The site configuration will be deleted."),
    SITE_DELETED("The site configuration was deleted."),
    PROPERTY_NOT_FOUND("Property {0} was not found in {1}."),
    CHECK_PORTAL_RUN("Checking that the portal is running."),
    PORTAL_NOT_RUN("The portal is not running on machine {0}."),
    JOIN_SITE_ALREADY_CONFIGURED("Machine {0} already belongs to the site."),
    FILE_NOT_FOUND("File {0} was not found."),
    HA_PRIMARYDB_THIS("Primary database: {0} (this machine)"),
    HA_PRIMARYDB("Primary database: {0}"),
    HA_STANDBY_THIS("Standby database: {0} (this machine)"),
    HA_STANDBY("Standby database: {0}"),
    JOIN_SITE_STANDBYDB_DOWN("The standby database on machine {0} has not joined the site."),
    JOIN_SITE_PRIMARYDB_DOWN("The primary database on machine {0} can not be reached."),
    JOIN_SITE_INVALID_CREDENTIAL("The database credentials of machine {0} do not match those of the site."),
    PORTAL_INSTALL_FOLDER_EMPTY("The portal install folder is empty."),
    PORTAL_INSTALL_FOLDER_NOT_EXISTS("The portal install folder {0} does not exist."),
    PORTAL_INSTALL_FOLDER_HAS_NO_WRITE_ACCESS("The portal install folder {0} can not be written."),
    PORTAL_DATA_FOLDER_EMPTY("The portal data folder is empty."),
    PORTAL_DATA_FOLDER_NOT_EXISTS("The portal data folder {0} does not exist."),
    PORTAL_DATA_FOLDER_HAS_NO_WRITE_ACCESS("The portal data folder {0} can not be written."),
    OTHER_MACHINES_NAMES_EMPTY("The names of the other machines are empty."),
    OTHER_MACHINES_NAMES_INVALID("Invalid names of the other machines: {0}"),
    JOIN_SITE_MACHINE_NOT_IN_LIST("Machine {0} is not in the list of the machines of the site.");

    /**
     * MessageFormat reads a single quote as the start of literal text, so an apostrophe added to a
     * message must be written as two quotes; otherwise it vanishes and any placeholder after it
     * prints verbatim.
     */
    private final String text;

    Messages(String text) {
        this.text = text;
    }

    /**
     * A placeholder with no matching argument stays in the output as the literal {0}, and extra
     * arguments are ignored. A number is formatted for the default locale, so the Integer 8443
     * prints as 8,443 in an English locale; pass ports as strings to keep them bare. Texts with no
     * placeholder come back unchanged, which the tests rely on to match console output exactly.
     */
    public String getMessage(Object... args) {
        return MessageFormat.format(text, args);
    }
}
