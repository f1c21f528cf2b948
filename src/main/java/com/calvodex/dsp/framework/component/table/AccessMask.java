/*
 * Decodes a numeric access mask into one boolean flag per named right, and renders a set of rights
 * as a comma-separated label. The constructor walks AccessMaskEnum in declaration order and skips
 * NoRights, so accessMaskBool always ends with 19 entries, where index i matches the constant with
 * ordinal i+1. toString does not read that list: it reads the public accessMask set, which callers
 * fill, and uses objType to choose file or folder wording.
 */
package com.calvodex.dsp.framework.component.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

public class AccessMask {
    
    public enum ObjectType { File, Folder };
    
    public EnumSet<AccessMaskEnum> accessMask = EnumSet.noneOf(AccessMaskEnum.class);
    private ObjectType objType = null;
    /**
     * The 19 is only a capacity hint: the list starts empty, and the constructor appends exactly
     * 19 values.
     */
    public ArrayList<Boolean> accessMaskBool = new ArrayList<Boolean>(19);
    
    public AccessMask(long accessMask, ObjectType objType)
    {
        this.objType = objType;
        
        // A zero mask skips the bit test, with the same outcome the loop would give: nineteen
        // false flags, since only NoRights has value 0.
        if (accessMask == 0)
        {
            // One entry per right, NoRights excluded
            accessMaskBool.addAll(Collections.nCopies(19, false));
        }
        else {
            for (AccessMaskEnum v : AccessMaskEnum.values()) {
                if (!v.equals(AccessMaskEnum.NoRights))
                {
                    
                    // A right counts only when every bit of its value is present in the mask; e.g.
                    // mask 0x3 gives true for ReadData and WriteData and false for the other 17.
                    if ((v.getValue() & accessMask) == v.getValue())
                    {
                        accessMaskBool.add(true); 
                    }
                    else
                    {
                        accessMaskBool.add(false); 
                    }
                }
            }
        }
    }
    
    @Override
    public String toString()
    {
        String returnString = null;
        
        String tempString = null;
        
        // Iterates in enum declaration order, so for a File with {ReadData, Execute} the result is
        // "Read Data, Execute", and for a Folder it is "List Directory, Traverse".
        for (AccessMaskEnum v : accessMask) {
            tempString = null;
            // objType must be non-null whenever the set is non-empty, because equals is called on
            // it.
            if (this.objType.equals(ObjectType.File))
            {
                tempString = v.getFileDescription(); 
            }
            else if (this.objType.equals(ObjectType.Folder))
            {
                tempString = v.getFolderDescription();
            }

            if (tempString != null)
            {
                if (returnString == null)
                {
                    returnString = tempString; 
                }
                else
                {
                    returnString = returnString + ", " + tempString;
                }
            }
        }
        // Returns null, not an empty string, when the set is empty.
        return returnString;
    }
    
    public enum AccessMaskEnum {
        NoRights("No Rights",                   0X0),
        ReadData("Read Data", "List Directory", 0X1),
        WriteData("Write Data", "Add File",    0X2),
        AppendData("Append Data", "Add Subdirectory", 0X4),
        ReadExtendedAttributes("Read Extended Attributes", 0X8),
        WriteExtendedAttributes("Write Extended Attributes", 0X10),
        Execute("Execute", "Traverse",        0X20),
        DeleteChild("Delete Child", 0X40),
        ReadAttributes("Read Attributes", 0X80),
        WriteAttributes("Write Attributes", 0X100),
        Delete("Delete",                       0X10000),
        ReadPermissions("Read Permissions",    0X20000),
        WritePermisions("Write Permisions",    0X40000),
        WriteOwner("Write Owner",              0X80000),
        Synchronize("Synchronize",             0X100000),
        AccessSACL("Access SACL",              0X1000000),
        GenericAll("Generic All",              0X10000000),
        GenericExecute("Generic Execute",      0X20000000),
        GenericWrite("Generic Write",          0X40000000),
        GenericRead("Generic Read",            0X80000000);
    
        private final String fileDescription;
        private final String folderDescription;
        private final int value;
    
        AccessMaskEnum(String fileDescription, String folderDescription, int value)
        {
            this.fileDescription = fileDescription;
            this.folderDescription = folderDescription;
            this.value = value;
        }

        /**
         * Rights without folder-specific wording use one description for both object types.
         */
        AccessMaskEnum(String description, int value) {
            this.fileDescription = description;
            this.folderDescription = description;
            this.value = value;
        }
       
        public int getValue() {
            return value;
        }
        
        public String getFileDescription() {
            return this.fileDescription;
        }
        
        public String getFolderDescription() {
            return this.folderDescription;
        }
        
        @Override
        public String toString() {
            return this.getFileDescription();
        }
        
        /**
         * Matches one exact value only: 0 returns NoRights, while a combination such as 0x3 finds
         * no constant and throws IllegalArgumentException.
         */
        public static AccessMaskEnum getEnum(int value)
        {
            for (AccessMaskEnum v : values()) { 
                if (value == v.getValue()) return v;
            }
            throw new IllegalArgumentException();
        }
    }

}
