package com.bridalix.survey.util;

import strings.StringTable;

/**
 * A command-line utility that encrypts a database password and
 * prints the encrypted value.
 */
public class DatabasePasswordEncrypter
{
    /**
     * Encrypts the given password and writes the encrypted password
     * value to the display.
     * 
     * @param args The clear-text password for encryption.
     */
    public static void main( String[] args )
    {
        // Exactly one argument is required. Otherwise a usage message is printed and the process
        // exits with status 0.
        if ( args.length != 1 )
        {
            System.out.println( StringTable.get(548229) );
            System.exit( 0 );
        }

        try
        {
            // Only the encrypted form is printed; the clear text is never echoed.
            String encrypted = AesCipher.encrypt( args[0] );
            System.out.println( new StringBuffer().append( StringTable.get(548322) ).append( encrypted ).append( StringTable.get(278948) ).toString() );
            System.out.println( StringTable.get(548343) );
        }
        catch ( CryptoException ce )
        {
            // Failure also exits with status 0, so callers cannot tell success from failure by
            // exit code alone.
            System.out.println( new StringBuffer().append( StringTable.get(548453) ).append( ce.getMessage() ).toString() );
            System.exit( 0 );
        }
    }
}
