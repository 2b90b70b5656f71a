package com.bridalix.license;

import com.bridalix.survey.business.SystemGlobals;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Central license manager. Reads, validates and stores registration keys and
 * reports the license status of up to six application modules.
 * <p>
 * Status values are random numbers chosen at class load time: a module is
 * fully licensed when its status equals <code>fullCode</code>, in trial mode
 * when it equals <code>trialCode</code>, and unlicensed when it equals
 * <code>zeroCode</code>.
 */
public class LicenseManager {
    /**
     * Status value of an unlicensed module.
     */
    public static int zeroCode         =0,
    /**
     * Status value of a module in trial mode.
     */
                      trialCode        =-1,
    /**
     * Status value of a fully licensed module.
     */
                      fullCode         =-2,
    /**
     * Cached status of module 0, set by the initialization methods.
     */
                      moduleStatus0    =0x0000,
    /**
     * Cached status of module 1.
     */
                      moduleStatus1    =0x0000,
    /**
     * Cached status of module 2.
     */
                      moduleStatus2    =0x0000,
    /**
     * Cached status of module 3.
     */
                      moduleStatus3    =0x0000,
    /**
     * Cached status of module 4.
     */
                      moduleStatus4    =0x0000,
    /**
     * Cached status of module 5.
     */
                      moduleStatus5    =0x0000;
    /**
     * Only used to form fullCode and to check later that fullCode is still that sum. It may equal
     * either other code.
     */
    private static int thirdCode       =-3;
    static {
        LaggedFibonacciRandom             test=new LaggedFibonacciRandom();
        
        // Each code is a random integer from 1 to 100000, drawn once per class load, so the status
        // values differ between runs.
        zeroCode =((int)(test.nextDouble()*100000))+1;
        // Redraws until the trial code differs from the unlicensed code; otherwise a trial module
        // would look unlicensed.
        do {
            trialCode=((int)(test.nextDouble()*100000))+1;
        } while(trialCode==zeroCode);
        
        thirdCode=((int)(test.nextDouble()*100000))+1;
        // All three parts are at least 1, so the sum is always greater than both other codes and
        // cannot collide with them. For example, 5 + 7 + 3 gives 15.
        fullCode =zeroCode+trialCode+thirdCode;
        
        // Every module reads as unlicensed until an initialization method calls loadStatuses().
        moduleStatus0=zeroCode;
        moduleStatus1=zeroCode;
        moduleStatus2=zeroCode;
        moduleStatus3=zeroCode;
        moduleStatus4=zeroCode;
        moduleStatus5=zeroCode;
    }
    
    /**
     * Parsed into currentKey whenever no acceptable key is found, so currentKey always holds a
     * parsed key after initialization.
     */
    private static String fallbackKey     ="2MBG-&ZM9-eb4[-!8&&-tX{^-41wi-nWAJ-V}oL";
    private static LicenseKey currentKey  =new LicenseKey();

    private static File        licenseDir    =null;
    /**
     * The key file is licenseDir/.l/.lf and the check file is licenseDir/.lc/.lcf.
     */
    private static String      dirSuffix     =".l",
    keyFileName   =".lf",
    checkDirName  =".lc",
    checkFileName =".lcf";
    private static boolean     hasLicenseDir =false,
    dialogsEnabled=true,
    trialAllowed  =true;
    private static Callback    callback      =null;
    private static String      productTitle  ="";
    private static String      moduleNames[] ={null,null,null,null,null,null};
    private static int         moduleCount   =0,
    minLevel      =0,
    hostId        =-1;
    private static ResourceBundle messages;

    static ResourceBundle getMessages() {
         return messages;
    }

    /**
     * The getMaxUsers and getHostId results are discarded. The calls only make a malformed key
     * throw, so it counts as invalid.
     */
    private static boolean isValidKey(String key) {
        try {
            LicenseKey      newKey=new LicenseKey();
            
            newKey.parse(key);
            newKey.getMaxUsers ();
            newKey.getHostId    ();
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }

    /**
     * An empty string counts as blank. A null string throws.
     */
    private static boolean isBlank(String s) {
        int length= s.length();
        
        for(int i=0;i<length;i++) {
            if(!Character.isWhitespace(s.charAt(i)))
                return false;
        }
        return true;
    }

    private static boolean isExpired(ExpiryDate aDate) {
        Calendar      current       =Calendar.getInstance();
        // ExpiryDate months are 1-based and Calendar months 0-based. The limit is midnight at the
        // start of the expiry day, so that whole day already counts as expired.
        Calendar      expiration    =new GregorianCalendar(aDate.getYear() ,aDate.getMonth ()-1,aDate.getDay ());
       
        return current.after(expiration);
    }

    /**
     * Returns {key, name}, or null if a file is missing, a line lacks its '\n' (readChar then
     * throws at end of file), or the check value does not match. Only a mismatch shows a message.
     */
    private static Vector readStoredKey() {
        char                  input;
        int                   check;
       
        try {
            File        idFile       =new File(licenseDir,dirSuffix),
                        keyFile      =new File(idFile,keyFileName),
                        getFile      =new File(licenseDir,checkDirName),
                        checkFile    =new File(getFile,checkFileName);
            Vector              contents     =new Vector(2);
            RandomAccessFile    readFile     =new RandomAccessFile(keyFile,"r");
            String              key          ="",
                                continuation ="";
            
            // Characters are read as two-byte values to match writeChars in writeStoredKey.
            while((input=readFile.readChar())!='\n') {
                key+=input;
            }
            try {
                key=LicenseKey.decode(key);
            }
            catch(Exception e) { } // Keep the key as read if it cannot be decoded.
            contents.addElement(key);
            while((input=readFile.readChar())!='\n') {
                continuation+=input;
            }
            contents.addElement(continuation);
            readFile.close();
            
            readFile=new RandomAccessFile(checkFile,"r");
            String checkValue="";
            
            while((input=readFile.readChar())!='\n') {
                checkValue+=input;
            }
            readFile.close();
            
            // The check value is derived from the timestamps of the key file and its directory.
            check    =(int)((IdGenerator.getFileTime(keyFile)/1000L+IdGenerator.getFileTime(idFile)/1000L)%1023L)+1;
            // The check is always between 1 and 1023. For example, values of 1000 s and 2000 s
            // give 3000 % 1023 = 954, plus 1 = 955. Any change to either file's time after writing
            // makes the check fail.
            if(check==IdGenerator.parseId(checkValue))
                return contents;
            else {
                String[]              options={messages.getString("OK")};
                
                MessageBox.show(productTitle,messages.getString("CHECK_ERR"),2,options);
            }
        }
        catch(Exception e) {
        }

        return null;
    }

    /**
     * Mode "rw" does not truncate, so bytes from a longer earlier file can remain after the new
     * content. Readers stop at the first '\n', so they ignore those bytes.
     */
    private static boolean writeStoredKey(String key,String name) {
        int                   check;
       
        try {
            File        idFile       =new File(licenseDir,dirSuffix),
                        keyFile      =new File(idFile,keyFileName),
                        getFile      =new File(licenseDir,checkDirName),
                        checkFile    =new File(getFile,checkFileName);
            RandomAccessFile    writeFile;
            
            idFile.mkdirs();
            writeFile    =new RandomAccessFile(keyFile,"rw");
            try {
                key=LicenseKey.encode(key);
            }
            catch(Exception e) { } // Store the key as given if it cannot be encoded.
            writeFile.writeChars(key);
            writeFile.writeChar('\n');
            writeFile.writeChars(name);
            writeFile.writeChar('\n');
            writeFile.close();
            
            // Computed only after the key file is closed, so the values match what readStoredKey
            // will see.
            check    =(int)((IdGenerator.getFileTime(keyFile)/1000L+IdGenerator.getFileTime(idFile)/1000L)%1023L)+1;
            getFile.mkdirs();
            writeFile=new RandomAccessFile(checkFile,"rw");
            writeFile.writeChars(IdGenerator.formatId(check));
            writeFile.writeChar('\n');
            writeFile.close();
            
            return true;
        }
        catch(Exception e) {
            // On any failure the error is shown and false is returned. Files already written are
            // left in place.
            String[]              pars   ={e.toString()};
            String[]              options={messages.getString("OK")};
            
            MessageBox.show(productTitle,
                                MessageFormat.format(messages.getString("WRITE_ERR"),pars),
                                2,
                                options);
        }
        return false;
    }
           
    /**
     * Loops until a key passes all checks or the user cancels. Cancel returns null. Checks run in
     * this order: key syntax, host ID, name.
     */
    private static Vector promptForKey() {
        boolean               wasLegal=false;
        int                   foundId =-2;
        String                message;
        RegistrationDialog    dialog  =new RegistrationDialog();
        
        dialog.setTitle(productTitle);
        dialog.setKey  ("");
        dialog.setName ("");
        
        while(true) {
            dialog.showDialog();
            if(dialog.isCancelled()) {
                dialog.dispose();
                return null;
            }
            String key  ="",
                   name ="";
            
            try {
                // Only the first 39 characters are used. Shorter input throws and is reported as
                // an invalid key.
                key=dialog.getKey ().substring(0,39);
                name=dialog.getName();
                
                LicenseKey      newKey=new LicenseKey();
                
                newKey.parse(key);
                newKey.getMaxUsers ();
                foundId=newKey.getHostId    ();
                wasLegal=true;
            }
            catch(Exception e) {
                wasLegal=false;
            }
            message=null;
            if(!wasLegal)
                message =messages.getString("REGISTER_KEY_ERR");
            else if(foundId!=0 && foundId!=hostId) {
                String[]              pars   ={IdGenerator.formatId(foundId),IdGenerator.formatId(hostId)};
            
                message =MessageFormat.format(messages.getString("HOST_ID_ERR"),pars);
            }
            else if(isBlank(name))
                message =messages.getString("REGISTER_NAME_ERR");
            if(message==null) {
                // The key is returned even when storing it fails.
                writeStoredKey(key,name);
                
                Vector      results=new Vector(2);
                
                results.addElement(key);
                results.addElement(name);
                dialog.dispose();
                return results;
            }
            else {
                String[]              options={messages.getString("OK")};
                
                MessageBox.show(productTitle,message,2,options);
            }
        }
    }

    /**
     * True if the license directory was set.
     */
    public static boolean isLicenseDirSet() {
        return hasLicenseDir;
    }

    /**
     * Sets the dialogs-enabled flag.
     * 
     * @param value
     *            True/false.
     */
    public static void setDialogsEnabled(boolean value) {
        dialogsEnabled=value;
    }

    /**
     * Returns the dialogs-enabled flag.
     */
    public static boolean isDialogsEnabled() {
        return dialogsEnabled;
    }

    /**
     * Allow/disallow trial licenses to be used as an alternative to registered
     * licenses.
     */
    public static void setTrialAllowed(boolean value) {
        trialAllowed   =value;
    }

    /**
     * True if trial licenses are allowed.
     */
    public static boolean isTrialAllowed() {
        return trialAllowed;
    }

    /**
     * Set the product title used in the dialog boxes. Null is ignored.
     */
    public static void setProductTitle(String value) {
        if(value!=null)
            productTitle=value;
    }

    /**
     * Retrieve the title currently used in the dialog boxes.
     */
    public static String getProductTitle() {
        return productTitle;
    }

    /**
     * Location of the directory used to store key data.
     */
    public static File getLicenseDir() {
        return licenseDir;
    }

    /**
     * Sets the callback. By default, this callback is null.
     */
    public static void setCallback(Callback value) {
        callback=value;
    }

    /**
     * Current Callback (default is null).
     */
    public static Callback getCallback() {
        return callback;
    }

    /**
     * Set the minimum key level required for module checks to succeed.
     */
    public static void setMinLevel(int newLevel) {
        minLevel=newLevel;
    }

    /**
     * Sets the module names, at most six. If null is given, the names are read
     * from the <code>MODULE_n</code> messages until one is missing or empty.
     */
    public static void setModuleNames(String names[]) {
        // Reading stops at the first missing or empty MODULE_n entry. moduleCount becomes the
        // number read, from 0 to 6.
        if(names ==null) {
            int i=0;
            for(;i<6;i++)
                try {
                    String name=messages.getString("MODULE_" + i);
                    
                    if(name.length()>0)
                        moduleNames[i]=name;
                    else
                        break;
                }
                catch(Exception e) {
                    break;
                }
            moduleCount=i;
        }
        else {
            // Extra names beyond six are ignored. A null element throws. Names past moduleCount
            // from an earlier call stay in the array but are never reached.
            moduleCount=(names.length>6)?6:names.length;
            
            for(int i=0;i<moduleCount;i++)
                moduleNames[i]=new String(names [ i ]);
        }
    }

    /**
     * Initializes from the key stored in the given directory.
     * 
     * @param aDir
     *            Directory used for location of keys.
     */
    public static void initFromDir(File aDir) {
        initialize(aDir,null,null);
    }

    /**
     * Initializes from the given key.
     * 
     * @param key
     *            Registration key.
     */
    public static void initFromKey(String key) {
        initialize(null,key,null);
    }

    /**
     * Initializes from the given key.
     * 
     * @param key
     *            Registration key.
     * @param name
     *            User name.
     */
    public static void initFromKeyAndName(String key,String name) {
        initialize(null,key,name);
    }

    /**
     * A key passed directly bypasses both the stored files and the dialog. Only a stored key that
     * is invalid or has a blank name triggers the prompt.
     */
    private static void initialize(File aDir,String key,String name) {
        boolean               illegalFound=false;
        int                   foundId     =-2;
        String                foundString =null,
                              foundName   =null;
        
        licenseDir   =aDir;
        hasLicenseDir=(licenseDir !=null);
        // Recomputed on every initialization, since host checks compare against it.
        hostId=IdGenerator.computeHostId(7);
        if(key!=null) {
            if(isValidKey(key))
                foundString=key;
            else
                illegalFound=true;
        }
        else {
            Vector        stored ;

            if((stored=readStoredKey())==null)
                illegalFound=true;
            else {
                foundString=(String)stored.elementAt(0);
                foundName  =(String)stored.elementAt(1);

                // Ask for a key when the stored one is invalid or has no name.
                if(!isValidKey(foundString ) ||
                   isBlank(foundName))              {
                    Vector    collected=promptForKey();
                    
                    if(collected==null)
                        illegalFound=true;
                    else {
                        foundString=(String)collected.elementAt(0);
                        foundName  =(String)collected.elementAt(1);
                    }
                }
            }
        }
        try {
            // The key must be host independent or belong to this host.
            if(!illegalFound) {
                LicenseKey    newKey=new LicenseKey();

                newKey.parse(foundString);
                foundId=newKey.getHostId();
                if((foundId!=0) && (foundId!=hostId))
                    illegalFound=true;
            }
        }
        catch(Exception e) { illegalFound=true; }
        
        // Statuses must be reloaded after every parse; the cached moduleStatus fields do not
        // follow currentKey.
        currentKey.parse((illegalFound)?fallbackKey:foundString);
        loadStatuses();
    }

    // Caches the status of all six modules.
    private static void loadStatuses() {
        moduleStatus0=getModuleStatus(0);
        moduleStatus1=getModuleStatus(1);
        moduleStatus2=getModuleStatus(2);
        moduleStatus3=getModuleStatus(3);
        moduleStatus4=getModuleStatus(4);
        moduleStatus5=getModuleStatus(5);
    }

    /**
     * Retrieves the status of a module of the current key. Returns fullCode
     * for a fully licensed module, trialCode for a trial module if trials are
     * allowed, and zeroCode otherwise.
     */
    public static int getModuleStatus(int moduleId) {
        // Checks run in order: module range, minimum level, expiry, code sum, module type. Any
        // exception, or an unknown type, gives zeroCode.
        try {
            int               module;
        
            if(moduleId<0 || moduleId>=moduleCount)
                return zeroCode;
            if(currentKey ==null ||
               currentKey.getLevel()<minLevel)    {
                return zeroCode;
            }
        
            // A negative index means the module has no expiry date.
            module    =currentKey.getExpiryIndex(moduleId);
            if(module>=0) {
                ExpiryDate           expires=currentKey.getExpiryDate(module);
        
                if(isExpired(expires))
                    return zeroCode;
            }
            // The full code must still be the sum of the three random codes.
            if(fullCode!=(zeroCode+trialCode+thirdCode)) {
                return zeroCode;
            }
            switch(currentKey.getModuleType(moduleId))  {
                case 1               : return fullCode;
                case 2               : return fullCode;
                // With trials disallowed, type 3 falls through to zeroCode.
                case 3               :
                    if(trialAllowed)
                        return trialCode;
            }
        }
        catch(Throwable e) { }
        return zeroCode;
    }

    /**
     * Returns the module value at the given index of the key, or 0 if the
     * first module has a different expiry entry than 0 or the key is invalid.
     */
    public static int getCheckedModuleValue(String key,int wildBit) {
        // wildBit is passed straight through as the module value index.
        try {
            LicenseKey      newKey=new LicenseKey();
        
            newKey.parse(key);
            // Keys whose module 0 does not use expiry entry 0 yield 0.
            if(newKey.getExpiryIndex (0)!=0)
                return 0;
            return newKey.getModuleValue (wildBit);
        }
        catch(Exception e) {
            return 0;
        }
    }

    /**
     * Returns the maximum number of users allowed by the key, or 0 if unknown.
     * 
     * @param key
     *            Registration key string.
     */
    public static int getUserLimit(String key) {
        // Parse errors propagate. Only errors from getMaxUsers return 0.
        LicenseKey      newKey=new LicenseKey();
        
        newKey.parse(key);
        try {
            // Codes 1-5 map directly. Then the step grows: 5 up to 100 (code 24), 10 up to 200, 25
            // up to 500, 50 up to 1500, 100 up to 3000, 500 up to 5000, then 1000 and larger. Code
            // 100 means no limit. Unmapped codes give 0.
            switch(newKey.getMaxUsers())  {
                case  1: return 1;
                case  2: return 2;
                case  3: return 3;
                case  4: return 4;
                case  5: return 5;
                case  6: return 10;
                case  7: return 15;
                case  8: return 20;
                case  9: return 25;
                case 10: return 30;
                case 11: return 35;
                case 12: return 40;
                case 13: return 45;
                case 14: return 50;
                case 15: return 55;
                case 16: return 60;
                case 17: return 65;
                case 18: return 70;
                case 19: return 75;
                case 20: return 80;
                case 21: return 85;
                case 22: return 90;
                case 23: return 95;
                case 24: return 100;
                case 25: return 110;
                case 26: return 120;
                case 27: return 130;
                case 28: return 140;
                case 29: return 150;
                case 30: return 160;
                case 31: return 170;
                case 32: return 180;
                case 33: return 190;
                case 34: return 200;
                case 35: return 225;
                case 36: return 250;
                case 37: return 275;
                case 38: return 300;
                case 39: return 325;
                case 40: return 350;
                case 41: return 375;
                case 42: return 400;
                case 43: return 425;
                case 44: return 450;
                case 45: return 475;
                case 46: return 500;
                case 47: return 550;
                case 48: return 600;
                case 49: return 650;
                case 50: return 700;
                case 51: return 750;
                case 52: return 800;
                case 53: return 850;
                case 54: return 900;
                case 55: return 950;
                case 56: return 1000;
                case 57: return 1050;
                case 58: return 1100;
                case 59: return 1150;
                case 60: return 1200;
                case 61: return 1250;
                case 62: return 1300;
                case 63: return 1350;
                case 64: return 1400;
                case 65: return 1450;
                case 66: return 1500;
                case 67: return 1600;
                case 68: return 1700;
                case 69: return 1800;
                case 70: return 1900;
                case 71: return 2000;
                case 72: return 2100;
                case 73: return 2200;
                case 74: return 2300;
                case 75: return 2400;
                case 76: return 2500;
                case 77: return 2600;
                case 78: return 2700;
                case 79: return 2800;
                case 80: return 2900;
                case 81: return 3000;
                case 82: return 3500;
                case 83: return 4000;
                case 84: return 4500;
                case 85: return 5000;
                case 86: return 6000;
                case 87: return 7000;
                case 88: return 8000;
                case 89: return 9000;
                case 90: return 10000;
                case 91: return 15000;
                case 92: return 20000;
                case 93: return 25000;
                case 94: return 30000;
                case 95: return 40000;
                case 96: return 50000;
                case 97: return 100000;
                case 98: return 250000;
                case 99: return 500000;
                case 100: return Integer.MAX_VALUE;
            }
        }
        catch(Exception e) { }
        return 0;
    }

    /**
     * Retrieve the level of a key.
     * 
     * @param key
     *            Registration key string.
     */
    public static int getLevel(String key) {
        LicenseKey      newKey=new LicenseKey();
        
        newKey.parse(key);
        return newKey.getLevel();
    }

    /**
     * Format a host ID in printable form.
     * 
     * @param id
     *            ID to be formatted.
     */
    public static String formatHostId(int id) {
        return IdGenerator.formatId(id);
    }

    /**
     * Retrieve the host ID for a key.
     * 
     * @param key
     *            Registration key string.
     */
    public static int getHostId(String key) {
        LicenseKey      newKey=new LicenseKey();
        
        newKey.parse(key);
        return newKey.getHostId();
    }

    /**
     * Returns the given module value for the specified key.
     * 
     * @param key
     *            Registration key string.
     * @param index
     *            Module value index.
     */
    public static int getKeyModuleValue(String key,int index) {
        LicenseKey      newKey=new LicenseKey();
        
        newKey.parse(key);
        return newKey.getModuleValue(index);
    }

    /**
     * Returns true if the module is valid.
     * 
     * @param key
     *            Registration key string.
     * @param index
     *            Module ID 0 to 5.
     */
    public static boolean isModuleValid(String key,int index) {
        LicenseKey      newKey=new LicenseKey();
        
        // Parses before the range check, so a malformed key throws even for an out-of-range index.
        newKey.parse(key);
        if((index<0)||(index>5)) {
            return false;
        }
        else {
            int         module=newKey.getExpiryIndex(index);

            // Only expiry entries 0 to 2 count. A negative index (no expiry) returns false.
            return (module>=0) && (module<=2);
        }
    }

    /**
     * Returns true if this is the full value, see getModuleStatus().
     */
    public static boolean isModuleFull(String key,int index) {
        return getModuleStatusFor(key,index)==fullCode;
    }

    /**
     * Unlike getModuleStatus, this method skips the minimum level check, returns trialCode
     * whatever trialAllowed says, and lets parse errors propagate.
     */
    private static int getModuleStatusFor(String key,int moduleId) {
        LicenseKey      newKey=new LicenseKey();
        
        newKey.parse(key);
        try {
        int               module;       
        
        if(moduleId<0 || moduleId>=moduleCount)
            return zeroCode;
        if(newKey ==null )
            return zeroCode;
        
        module    =newKey.getExpiryIndex(moduleId);
        if(module>=0) {
            ExpiryDate           expires=newKey.getExpiryDate(module);
        
            if(isExpired(expires))
                return zeroCode;
        }
        // The full code must still be the sum of the three random codes.
        if(fullCode!=(zeroCode+trialCode+thirdCode)) {
            return zeroCode;
        }
        switch(newKey.getModuleType(moduleId))  {
            case 1               : return fullCode;
            case 2               : return fullCode;
            case 3               :
                return trialCode;
            default: return zeroCode;
        }
        }
        catch(Throwable e) { }
        return zeroCode;
    }

    /**
     * Builds a new key from the existing key, bound to the host ID provided by
     * SystemGlobals.
     */
    public static String buildKey(String key,String name) {
        LicenseKey      newKey=new LicenseKey();
        
        // Parse errors propagate. Only the host ID changes; all other key fields are kept.
        newKey.parse(key);
        newKey.setHostId(IdGenerator.parseId(SystemGlobals.getHostId()));
        return newKey.getKeyString();
    }
}
