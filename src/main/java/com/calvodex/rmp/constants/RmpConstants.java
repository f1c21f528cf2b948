package com.calvodex.rmp.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RmpConstants {

    /**
     * Products in which the backup module is licensed as an add-on of the product's own licence.
     */
    public static final List<String> ADDON_PRODUCTS_LIST = Collections.unmodifiableList(Arrays.asList(
            "CalvoDex Office365 Manager Plus", "CalvoDex M365 Security Plus"));
}
