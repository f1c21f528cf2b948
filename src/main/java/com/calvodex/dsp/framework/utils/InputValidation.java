/*
 * Checks whether strings are well-formed UNC paths, share names, folder names and computer names
 * by testing length limits and scanning for characters from fixed disallowed-character lists.
 * validateUNCPath splits a path of the form \\host\share\folder\... at its backslashes, checks the
 * host segment itself, then passes the share segment to validateShareName and each later segment
 * to validateFolderName. All results are plain booleans: a rule violation returns false rather
 * than throwing. The character lists are instance fields that no shown method changes, so one
 * shared instance from getInstance can serve all callers.
 */
package com.calvodex.dsp.framework.utils;

public class InputValidation
{
        /**
         * Lazily created shared instance; volatile so that a thread reading a non-null value in
         * getInstance also sees a fully constructed object.
         */
        private static volatile InputValidation instance=null;
        /**
         * Characters rejected in the host segment of a UNC path; '.' is not listed, so dotted host
         * names pass, while space and '_' are rejected.
         */
        private char[] uncInvalidCharList = {'\\','*','?','"','<','>','|',',','~','!','@','#','$','%','^','&','\'','(',')','{','}','_',' '};
        /**
         * Characters rejected by validateShareName, which validateUNCPath also applies to the
         * share segment.
         */
        private char[] invalidShareNameChars = {'\\','/','[',']',':','|','<','>','+','=',';',',','?','*'};
        /**
         * Characters rejected by validateFolderName for every folder segment after the share.
         */
        private char[] folderNameDisallowedChars = {'<','>',':','"','/','\\','|','?','*'};
        /**
         * Characters rejected by validateComputerName; '-' is absent, so hyphens are allowed.
         */
        private char[] computerNameDisallowedChars = {'~','!','@','#','$','%','^','&','*','(',')','=','+','_','[',']','{','}','\\','|',';',':','.','\'','\"',',','<','>','/','?',' '};

        
        /**
         * Double-checked locking: the unlocked null test skips synchronization once the instance
         * exists, and the locked retest stops two threads that both saw null from each building an
         * instance.
         */
        public static InputValidation getInstance()
        {
                if(instance == null)
                {
                        synchronized(InputValidation.class)
                        {
                                if(instance == null)
                                {
                                        instance = new InputValidation();
                                }
                        }
                }               
                return instance;
        }
        
        /**
         * Returns true only when the path starts with two backslashes, has a non-empty host
         * segment free of uncInvalidCharList, a valid share name and valid folder names. Example:
         * \\server\share\dir gives host "server" (chars 2-7), share "share" (9-13) and folder
         * "dir" (15-17).
         */
        public boolean validateUNCPath(String inputPath)
        {
                boolean isValid = true;                
                int index =0;
                // Calling this with a null path throws NullPointerException here, before any rule
                // is checked.
                int inputPathLength = inputPath.length();
                
                if(!inputPath.startsWith("\\\\")) // if UNC path do not start with double back slashes
                {
                        isValid = false;
                }
                if(isValid)
                {
                        /*checking for the invalid chars in computer name segment*/
                        index = inputPath.indexOf("\\",2);
                        // Without a backslash after the host there is no share segment, so a bare
                        // \\server is rejected.
                        if(index != -1)
                        {
                                // The host segment lies between the leading double backslash and
                                // the first following backslash; \\\share gives an empty segment
                                // and fails.
                                String segment = inputPath.substring(2, index);
                                if(segment.length() != 0)
                                {
                                        for(char invalidChar : uncInvalidCharList)
                                        {
                                                for(int iterator = 0 ; iterator < segment.length(); iterator++)
                                                {
                                                        if(invalidChar == segment.charAt(iterator))
                                                        {
                                                                isValid = false;
                                                                break;
                                                        }
                                                }
                                                if(!isValid)
                                                {
                                                        break;
                                                }
                                        }
                                }
                                else
                                {
                                        isValid = false;
                                }
                        }
                        else
                        {
                                isValid = false;
                        }                                                                                             
                }
                
                /*Checking rules for share name*/ // Share names cannot be empty or include any of the following characters: \ / [ ] : | < > + = ; , ? *
                if(isValid)
                {
                        // Moving past the backslash that ends the host, so the share starts on the
                        // next character; \\server\ ends there and is rejected as having no share.
                        int startIndex = ++index;
                        if(startIndex == inputPathLength)
                        {
                                isValid = false;                                                               
                        }
                        else
                        {
                                /*Validating Share Name*/
                                index = inputPath.indexOf("\\",startIndex);
                                // With no further backslash the share runs to the end of the
                                // string, leaving index equal to the length so the folder stage is
                                // skipped.
                                if(index == -1)
                                {
                                        index = inputPathLength;
                                }
                                String shareName = inputPath.substring(startIndex, index);
                                if(!validateShareName(shareName))
                                {
                                        isValid = false;
                                }                            
                        }                        
                 }
                
                
                // Folder checks run only when a backslash follows the share; index still points at
                // it.
                if(isValid && index < inputPathLength)
                {
                        // startIndex and index both move to the first character after that
                        // backslash; a trailing backslash as in \\server\share\ leaves startIndex
                        // at the length, and the path is accepted.
                        int startIndex = ++index;                                                
                        while(startIndex < inputPathLength)
                        {
                                if(isValid)
                                {
                                        // Finds the backslash that ends the current folder
                                        // segment; when none is left the loop exits and the final
                                        // segment is checked below.
                                        index = inputPath.indexOf("\\",index);
                                        if(index == -1)
                                        {
                                                break;
                                        }
                                        // Two consecutive backslashes give an empty substring
                                        // here, which validateFolderName rejects for zero length.
                                        if(!validateFolderName(inputPath.substring(startIndex, index)))
                                        {
                                                isValid = false;
                                        }
                                        startIndex = ++index;
                                }
                                else
                                {
                                        // Stops at the first failing folder instead of scanning
                                        // the remaining segments.
                                        return isValid;
                                }
                        }
                        /*validating folder name*/
                        if(startIndex >= inputPathLength)
                        {
                                // Reached when the path ends with a backslash, so there is no
                                // trailing segment left to check.
                                return isValid;
                        }
                        else
                        {
                                // The last segment after the final backslash, such as "dir" in
                                // \\server\share\dir, is checked here.
                                if(!validateFolderName(inputPath.substring(startIndex,inputPathLength)))
                                {
                                        isValid = false;
                                }                                
                        }
                }
                return isValid;
                
        }
        
        /**
         * Returns false for names that are empty, longer than 255 characters, end in '.' or space,
         * or contain any folderNameDisallowedChars entry; "docs." and "a:b" fail, while "my docs"
         * passes.
         */
        public boolean validateFolderName(String folderName)
        {
                boolean isValid = true;                
                // The length test in the following condition comes first, so on an empty name the
                // short-circuiting || never reaches charAt(-1).
                int folderNameLength = folderName.length();
                
                // 1. Folder names cannot be zero length
                // 2. The maximum characters that are possible in a folder name is 255.
                // 3. Folder names cannot end in a dot.
                // 4. Folder names cannot end in a space.             
                if(folderNameLength == 0 || folderNameLength > 255 || folderName.charAt(folderNameLength - 1) == '.' || folderName.charAt(folderNameLength - 1) == ' ')
                {
                        isValid = false;
                }                
                else
                {
                        // The outer loop breaks as soon as one disallowed character has been
                        // found, so the result is false.
                        for(char invalidChar : folderNameDisallowedChars) // folder name cannot contain following chars
                        {
                                for(int iterator = 0 ; iterator < folderNameLength; iterator++)
                                {
                                        if(invalidChar == folderName.charAt(iterator))
                                        {
                                                isValid = false;
                                                break;
                                        }                                        
                                }
                                
                                if(!isValid)
                                {
                                        break;
                                }
                        }
                }
                return isValid;
        }        
        
        /**
         * Accepts 1 to 15 characters that are not all digits and contain no
         * computerNameDisallowedChars entry; "PC-01" passes, while "12345" and "my.pc" fail.
         */
        public boolean validateComputerName(String computerName)
        {
                boolean isValid = true;                
                int machineNameLength = computerName.length();
                int numCount = 0;
                
                if(machineNameLength == 0 || machineNameLength > 15) // computer name should be less than or equal to 15 characters and should not be zero in length
                {
                        isValid = false;
                }
                else
                {
                        // Counts ASCII digits only, so the all-digit test below ignores other
                        // numeric characters.
                        for(int iterator = 0; iterator < machineNameLength; iterator++) // checking number of string having numbers as chars
                        {
                                if(computerName.charAt(iterator) >= '0' && computerName.charAt(iterator) <= '9')
                                {
                                        numCount += 1;
                                }                                
                        }
                        // Example: "12345" counts 5 digits out of 5 and fails; "PC01" counts 2 out
                        // of 4 and goes on to the character scan.
                        if(numCount == machineNameLength) // Computer Names should not contain only numbers.
                        {
                                isValid = false;
                        }
                        else
                        {
                                for(char invalidChar : computerNameDisallowedChars) // computer name cannot contain following chars: ~ ! @ # $ % ^ & * ( ) = + _ [ ] { } \ | ; : . ' " , < > / ? and space
                                {
                                        for(int iterator = 0 ; iterator < machineNameLength; iterator++)
                                        {
                                                if(invalidChar == computerName.charAt(iterator))
                                                {
                                                        isValid = false;
                                                        break;
                                                }
                                                // This test sits inside the inner loop after its
                                                // break, so once a match is found the outer loop
                                                // still runs through the remaining characters, but
                                                // isValid stays false.
                                                if(!isValid)
                                                {
                                                        break;
                                                }
                                        }
                                }
                        }
                }
                return isValid;                
        }
        
        /**
         * Returns false for an empty name or one containing any invalidShareNameChars entry; there
         * is no length cap, and a trailing dot or space is allowed here.
         */
        public boolean validateShareName(String shareName)
        {
                boolean isValid = true;                
                int shareNameLength = shareName.length();
                
                // 1. should not be empty
                // 2. does not contain invalid share name chars
                if(shareNameLength == 0)
                {
                        isValid = false;
                }
                else
                {
                        // Checks every disallowed character against each position in the name,
                        // stopping at the first match through the break below.
                        for(char invalidChar:invalidShareNameChars) // rules of share name
                        {
                                for(int  iterator = 0 ; iterator < shareNameLength ; iterator ++)
                                {
                                        if(invalidChar == shareName.charAt(iterator))
                                        {
                                                isValid = false;
                                                break;
                                        }
                                }
                                if(!isValid)
                                {
                                        break;
                                }
                        }
                }
                return isValid;
        }        
}
