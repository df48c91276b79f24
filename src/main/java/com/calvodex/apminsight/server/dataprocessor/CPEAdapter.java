/*
 * Builds CPE 2.3 strings from vendor, product, version and an optional update. It also parses
 * those fields back out of a CPE string into a JSON object. The two directions are independent:
 * getPackagefromCPE reads only its argument and none of the instance's fields.
 */
package com.calvodex.apminsight.server.dataprocessor;

import org.json.simple.JSONObject;

/**
 * Builds and reads CPE 2.3 strings. Unset fields are written as "*".
 */
class CPEAdapter {
    /**
     * The constructors set only vendor, product, version and update. The remaining fields stay
     * null, and print as "*", unless a subclass or the package sets them.
     */
    protected String vendor   = null;
    protected String product  = null;
    protected String version  = null;
    protected String update   = null;
    protected String edition  = null;
    protected String language = null;
    protected String sw_edition  = null;
    protected String target_sw   = null;
    protected String target_hw   = null;
    protected String other  = null;

    public CPEAdapter(String vendor,String product,String version){
        this.vendor   = vendor;
        this.product  = product;
        this.version  = version;
    }    
    
    public CPEAdapter(String vendor,String product,String version,String update){
        this.vendor   = vendor;
        this.product  = product;
        this.version  = version;
        this.update = update;
    }

    /**
     * Always emits ten fields after the part "a". Vendor apache, product tomcat and version 9.0
     * give "cpe:2.3:a:apache:tomcat:9.0:*:*:*:*:*:*:*".
     */
    public String getCPE(){
        // The part "a" is fixed, so every string built here describes an application.
        StringBuilder dependencyURI = new StringBuilder("cpe:2.3:a");
        dependencyURI.append(vendor!=null ? ":"+vendor:":*");
        dependencyURI.append(product!=null ? ":"+product:":*");
        dependencyURI.append(version!=null ? ":"+version:":*");
        dependencyURI.append(update!=null ? ":"+update:":*");
        dependencyURI.append(edition!=null ? ":"+edition:":*");
        dependencyURI.append(language!=null ? ":"+language:":*");
        dependencyURI.append(sw_edition!=null ? ":"+sw_edition:":*");
        dependencyURI.append(target_sw!=null ? ":"+target_sw:":*");
        dependencyURI.append(target_hw!=null ? ":"+target_hw:":*");
        dependencyURI.append(other!=null ? ":"+other:":*");
        return dependencyURI.toString();
    }

    /**
     * After splitting on ":", index 3 is vendor, 4 is product, 5 is version and 6 is update. Input
     * that is null or lacks the prefix gives an empty object, and an update of "*" is left out.
     */
    public JSONObject getPackagefromCPE(String cpeUri){
        JSONObject depObj = new JSONObject();
        if(cpeUri != null && cpeUri.startsWith("cpe:2.3")){
            // "cpe:2.3:a:apache:tomcat:9.0:*:*" splits into cpe, 2.3, a, apache, tomcat, 9.0, *,
            // ..., giving vendor apache, product tomcat, version 9.0 and no update.
            String[] depString = cpeUri.split(":");
            // Fewer than six parts, as in "cpe:2.3:a:apache", leaves vendor, product and version
            // out. String.split also drops trailing empty strings, so a string ending in colons
            // can yield fewer parts than it has separators.
            if(depString.length > 5 ){
                depObj.put("vendor", depString[3]);
                depObj.put("product", depString[4]);
                depObj.put("version", depString[5]);
            }
            // Checked on its own, so an update is read only when the first three fields were read
            // too, since more than six parts implies more than five.
            if(depString.length > 6 && !"*".equals(depString[6])){
                depObj.put("update", depString[6]);
            }
        }
        return depObj;
    }
}
