/*
 * Exposes user, group and permission operations as static methods over plugin User and UserGroup
 * wrappers, reaching the business layer, AccessControl and HashUtil. Most methods run one business
 * call in a try block; Java requires the business SurveySecurityException to be caught before the
 * Throwable or Exception catch, which would otherwise absorb it. The permission methods share
 * three private helpers with one pattern. Each helper loads the target user as the actor, finds or
 * creates a ResourcePermissions entry by resource type and id, changes one permission, then saves
 * the whole user through updateUser. Folder calls use resource type 2, survey calls type 3 and
 * group-admin grants type 1.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.persistence.PersistenceException;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.util.HashUtil;

import java.util.ArrayList;

/**
 * Static facade over the business-layer UserManager. Each call unwraps the plugin User to its
 * business object. A business SurveySecurityException generally becomes SurveySecurityException and other
 * failures become SurveySystemException.
 */
public class UserManager {

    /**
     * Permission codes for the int permission argument of the folder and survey grant, delete and
     * has methods; each code is handed to ResourcePermissions unchanged.
     */
    public final static int PERMISSION_ADMIN          = 0;

    public final static int PERMISSION_READ           = 1;

    public final static int PERMISSION_MODIFY         = 2;

    public final static int PERMISSION_SURVEY_INVITATION = 5;

    public final static int PERMISSION_SURVEY_CREATE_REPORT = 6;

    public final static int PERMISSION_SURVEY_DELETE_RESPONDENT = 7;

    public final static int PERMISSION_SURVEY_VIEW_RESPONDENT = 11;

    public final static int PERMISSION_FOLDER_ADD_SURVEY = 8;

    public final static int PERMISSION_FOLDER_ADD_FOLDER = 9;

    /**
     * Creates the user as actor, then saves it again through updateUser with the flag false and
     * the actor's id; the filled wrapper is returned. updateUser runs only if createUser returned
     * without throwing.
     */
    public static User createUser(User actor, String login, String password,
            String email, String memo) throws SurveySystemException,
            SurveySecurityException {
        // The wrapper is filled before any business call, so its business object carries login,
        // password, email and memo, all set as the caller gave them, into createUser.
        User result = new User();
        try {
            result.setLogin(login);
            result.setPassword(password);
            result.setEmail(email);
            result.setMemo(memo);

            com.bridalix.survey.business.UserManager.createUser(
                actor.getUserObject(), result.getUserObject());
            com.bridalix.survey.business.UserManager.updateUser(
                actor.getUserObject(), result.getUserObject(), false, actor.getUserId());
            return result;
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            // The business exception is replaced by one with no cause or message, unlike
            // createUserGroup, which keeps the cause.
            throw new SurveySecurityException();
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Looks the user up by login with no actor, then deletes by id as the actor. An unknown login
     * throws SurveySystemException. Only
     * PersistenceException (mapped to SurveySystemException) and business SurveySecurityException
     * (mapped to SurveySecurityException) are translated here; other exceptions pass through
     * unwrapped.
     */
    public static void deleteUser(User actor, String login)
            throws SurveySecurityException, SurveySystemException {
        try {
            // The lookup by login takes no actor; the actor is only passed to the delete call.
            User victim = getUser(login);
            if (victim == null) {
                throw new SurveySystemException("No user has the login " + login);
            }
            com.bridalix.survey.business.UserManager.deleteUser(
                actor.getUserObject(), victim.getUserId());
        }
        catch (PersistenceException oi) {
            throw new SurveySystemException(oi);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz);
        }
    }

    /**
     * The returned UserGroup wraps the same business UserGroup that was passed to createUserGroup, so
     * anything that call sets on it is visible through the result.
     */
    public static UserGroup createUserGroup(User actor, String name,
            String description) throws SurveySystemException,
            SurveySecurityException {
        com.bridalix.survey.business.UserGroup result = new com.bridalix.survey.business.UserGroup();
        result.setName(name);
        result.setDescription(description);
        try {
            com.bridalix.survey.business.UserManager.createUserGroup(
                actor.getUserObject(), result);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz);
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }

        return new UserGroup(result);
    }

    /**
     * Same mapping as createUserGroup: a security failure keeps its cause, anything else becomes
     * SurveySystemException.
     */
    public static void deleteUserGroup(User actor, long groupId)
            throws SurveySecurityException, SurveySystemException {
        try {
            com.bridalix.survey.business.UserManager.deleteUserGroup(
                actor.getUserObject(), groupId);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz);
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Delegates to AccessControl.isSuperUser with no exception mapping.
     */
    public static boolean isSuperUser(User actor) {
        return AccessControl.isSuperUser(actor.getUserObject());
    }

    /**
     * Loads the user by id under the actor's rights and wraps it. A security failure is rethrown
     * without its cause; any other Throwable, including one from the User constructor, becomes
     * SurveySystemException.
     */
    public static User getUser(User actor, long userId)
            throws SurveySystemException, SurveySecurityException {
        try {
            return new User(com.bridalix.survey.business.UserManager
                .getUserById(actor.getUserObject(), userId));
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException();
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Returns null, not an exception, for an unknown login; deleteUser depends on that null to
     * report the missing login.
     */
    public static User getUser(String login) throws SurveySystemException,
            SurveySecurityException {
        try {
            com.bridalix.survey.business.User2 user = 
                com.bridalix.survey.business.UserManager.getUserByLogin(login);
            if (user == null) {
                return null;
            }
            return new User(user);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException();
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Returns the user only when HashUtil.verifyDigest accepts the business user's password
     * against the given value. An unknown login and a failed check both return null, so a caller
     * cannot tell them apart.
     */
    public static User getUser(String login, String encryptedPassword)
            throws SurveySystemException, SurveySecurityException {
        try {
            com.bridalix.survey.business.User2 user = 
                com.bridalix.survey.business.UserManager.getUserByLogin(login);
            if (user == null) {
                return null;
            }

            String encryptedPasswordRef = user.getPassword();
            if (!HashUtil.verifyDigest(encryptedPasswordRef,
                    encryptedPassword)) {
                return null;
            }
            return new User(user);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException();
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Converts the returned list in place: each business ListItem at index i is replaced by a
     * plugin ListItem with the same id and name, so the result holds only plugin items. An element
     * of another type makes the cast throw, which surfaces as SurveySystemException.
     */
    public static ArrayList getUserList(User actor) throws SurveySystemException {
        try {
            ArrayList result = com.bridalix.survey.business.UserManager
                .getUserListItems(actor.getUserObject());

            for (int i = 0; i < result.size(); i++) {
                com.bridalix.survey.business.ListItem item =
                    (com.bridalix.survey.business.ListItem) result.get(i);
                result.set(i, new ListItem(
                    item.getListItemId(), item.getListItemName()));
            }
            return result;
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Removes one folder permission; a user with no entry for this folder is left unchanged and is
     * not saved.
     */
    public static void deleteFolderPermission(User userExecutingTheMove,
            long userIdToBeModified, long folderId, int permission)
            throws SurveySecurityException, SurveySystemException {
        removeResourcePermission(userExecutingTheMove, userIdToBeModified,
            2, folderId, permission);
    }

    /**
     * Removes one survey permission; if it was the last permission on that survey's entry, the
     * entry itself is dropped.
     */
    public static void deleteSurveyPermission(User userExecutingTheMove,
            long userIdToBeModified, long surveyId, int permission)
            throws SurveySecurityException, SurveySystemException {
        removeResourcePermission(userExecutingTheMove, userIdToBeModified,
            3, surveyId, permission);
    }

    public static void deleteAddQuestionLibraryPermission(
            User userExecutingTheMove, long userIdToBeModified)
            throws SurveySecurityException, SurveySystemException {
        
        // the question library is addressed as folder -2
        deleteFolderPermission(userExecutingTheMove, userIdToBeModified,
            -2L, 13);
    }

    /**
     * Grants one folder permission, creating the folder entry on the first grant.
     */
    public static void grandFolderPermission(User userExecutingTheMove,
            long userIdToBeModified, long folderId, int permission)
            throws SurveySecurityException, SurveySystemException {
        addResourcePermissions(userExecutingTheMove, userIdToBeModified,
            2, folderId, permission);
    }

    public static void grandSurveyPermission(User userExecutingTheMove,
            long userIdToBeModified, long surveyId, int permission)
            throws SurveySecurityException, SurveySystemException {
        addResourcePermissions(userExecutingTheMove, userIdToBeModified,
            3, surveyId, permission);
    }

    /**
     * Grants PERMISSION_READ and permission 10 on resource type 1 in two separate load-change-save
     * rounds. If the second round throws, the READ grant is already stored.
     */
    public static void grantUserGroupAdminPermission(
            User userExecutingTheMove, long userIdToBeModified,
            long userEntryId) throws SurveySecurityException,
            SurveySystemException {
        addResourcePermissions(userExecutingTheMove, userIdToBeModified,
            1, userEntryId, UserManager.PERMISSION_READ);
        addResourcePermissions(userExecutingTheMove, userIdToBeModified,
            1, userEntryId, 10);
    }

    public static void grantAddQuestionLibraryPermission(
            User userExecutingTheMove, long userIdToBeModified)
            throws SurveySecurityException, SurveySystemException {
        
        // the question library is addressed as folder -2
        grandFolderPermission(userExecutingTheMove, userIdToBeModified,
            -2L, 13);
    }

    /**
     * Returns false when the user has no entry for the folder at all.
     */
    public static boolean hasFolderPermission(User userExecutingTheMove,
            long userIdToBeQueried, long folderId, int permission)
            throws SurveySecurityException, SurveySystemException {
        return hasResourcePermission(userExecutingTheMove, userIdToBeQueried,
            2, folderId, permission);
    }

    public static boolean hasSurveyPermission(User userExecutingTheMove,
            long userIdToBeQueried, long surveyId, int permission)
            throws SurveySecurityException, SurveySystemException {
        return hasResourcePermission(userExecutingTheMove, userIdToBeQueried,
            3, surveyId, permission);
    }

    /**
     * Only PersistenceException is wrapped; any other exception propagates as is.
     */
    public static boolean isUniqueLogin(String login)
            throws SurveySystemException {
        try {
            return com.bridalix.survey.business.UserManager.isUniqueLogin(login);
        }
        catch (PersistenceException oi) {
            throw new SurveySystemException(oi);
        }
    }
    /**
     * Does nothing for a user who is not logged in. The isLoggedIn check sits outside the try, so
     * an exception from it reaches the caller unwrapped.
     */
    public static void logOutUser(long userId) throws SurveySystemException {
        if (!com.bridalix.survey.business.UserManager.isLoggedIn(userId)) 
            return;
        
        try {
            // logoutUser also drops the user's entry from the login cache.
            com.bridalix.survey.business.UserManager.logoutUser(userId);
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }

    }

    /**
     * Saves through updateThisUser, which takes no separate actor; every failure, security ones
     * included, becomes SurveySystemException.
     */
    public static void updateUser(User user) throws SurveySystemException {
        try {
            com.bridalix.survey.business.UserManager.updateThisUser(
                user.getUserObject());
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Passes the business group held inside the wrapper, with the actor, to the business
     * updateUserGroup.
     */
    public static void updateUserGroup(User actor, UserGroup result)
            throws SurveySystemException, SurveySecurityException {
        try {
            com.bridalix.survey.business.UserManager.updateUserGroup(
                actor.getUserObject(), result.getUserGroupObject());
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz);
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    public static void addGroupMember(User actor, long groupId, long userId)
            throws SurveySystemException, SurveySecurityException {
        try {
            com.bridalix.survey.business.UserManager.addGroupMember(
                actor.getUserObject(), groupId, userId);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz);
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Forwards to the business removeGroupMember; exceptions are translated the same way as in
     * addGroupMember.
     */
    public static void deleteGroupMember(User actor, long groupId, long userId)
            throws SurveySystemException, SurveySecurityException {
        try {
            com.bridalix.survey.business.UserManager.removeGroupMember(
                actor.getUserObject(), groupId, userId);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz);
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }
    
    /**
     * The result is whatever userExists reports for this id.
     */
    public static boolean userExists(long userId) throws SurveySystemException {
        try {
            return com.bridalix.survey.business.UserManager.userExists(userId);
        }
        catch (Throwable jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Loads the target user as the actor, removes one permission from the matching entry and
     * saves. Security failures keep only the message. Any other Exception becomes
     * SurveySystemException, while Errors pass through unwrapped. With no matching entry nothing
     * is changed or saved.
     */
    private static void removeResourcePermission(User userExecutingTheMove,
            long userIdToBeModified, int resourceType, long resourceId,
            int permission) throws SurveySecurityException,
            SurveySystemException {
        try {
            com.bridalix.survey.business.User2 userToBeModified
                = com.bridalix.survey.business.UserManager.getUserById(
                userExecutingTheMove.getUserObject(), userIdToBeModified);
            ResourcePermissions resPerm = userToBeModified
                .findResource(resourceType, resourceId);
            if (resPerm != null) {
                resPerm.removePermission(permission);
                // An entry left with no permissions is removed from the user by its timestamp, so
                // no empty entries stay. Example: an entry holding only 5 drops to cardinality 0
                // after removing 5 and is deleted; one holding 1 and 2 keeps 2 and stays.
                if (resPerm.getPermissions().cardinality() == 0) {
                    userToBeModified.removeResource(resPerm
                        .getTimestamp());
                }
                com.bridalix.survey.business.UserManager.updateUser(
                    userExecutingTheMove.getUserObject(), userToBeModified, false, userExecutingTheMove.getUserId());
            }
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz.getMessage());
        }
        catch (Exception jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Adds the permission to the entry for this type and id and saves the whole user. The save
     * runs on every call, even when the permission was already set.
     */
    private static void addResourcePermissions(User userExecutingTheMove,
            long userIdToBeModified, int resourceType, long resourceId,
            int permission) throws SurveySecurityException,
            SurveySystemException {
        try {
            com.bridalix.survey.business.User2 userToBeModified
                = com.bridalix.survey.business.UserManager.getUserById(
                userExecutingTheMove.getUserObject(), userIdToBeModified);
            ResourcePermissions resPerm = userToBeModified
                .findResource(resourceType, resourceId);
            // On a first grant the new entry is inserted into the user before the save; without
            // the insert, the added permission would not be part of the saved user.
            if (resPerm == null) {
                resPerm = new ResourcePermissions();
                resPerm.setResourceType(resourceType);
                resPerm.setResourceId(resourceId);
                userToBeModified.insertResource(resPerm);
            }
            resPerm.addPermission(permission);
            com.bridalix.survey.business.UserManager.updateUser(
                userExecutingTheMove.getUserObject(), userToBeModified, false, userExecutingTheMove.getUserId());
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz.getMessage());
        }
        catch (Exception jz) {
            throw new SurveySystemException(jz);
        }
    }

    /**
     * Checks one permission bit. The actor must be able to load the target user, or the business
     * SurveySecurityException surfaces as SurveySecurityException.
     */
    private static boolean hasResourcePermission(User userExecutingTheMove,
            long userIdToBeQueried, int resourceType, long resourceId,
            int permission) throws SurveySecurityException,
            SurveySystemException {
        try {
            com.bridalix.survey.business.User2 userToBeChecked 
                = com.bridalix.survey.business.UserManager.getUserById(
                userExecutingTheMove.getUserObject(), userIdToBeQueried);
            ResourcePermissions resPerm 
                = userToBeChecked.findResource(resourceType,
                resourceId);
            // A missing entry counts as no permission.
            if (resPerm == null)
                return false;
            return resPerm.hasPermission(permission);
        }
        catch (com.bridalix.survey.business.SurveySecurityException jz) {
            throw new SurveySecurityException(jz.getMessage());
        }
        catch (Exception jz) {
            throw new SurveySystemException(jz);
        }
    }
}
