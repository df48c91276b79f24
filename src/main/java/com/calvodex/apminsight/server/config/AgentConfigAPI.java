/*
 * Parses an XML file of config elements into the static agentConfig object. Settings are grouped
 * by agent name and by whether they are hidden, business-transaction or plain. loadConfigFile
 * reads each config element, taking agents, type and value either from its child elements or from
 * its own attributes, converts the value and files it through addToExistingConfig. The getters
 * then look up a group by InstanceType. Until a file is loaded, the getters return empty objects
 * or false. Loading again merges into the same object, so a later value overwrites an earlier one
 * of the same name.
 */
package com.calvodex.apminsight.server.config;

import com.calvodex.apminsight.framework.common.CodedException;
import com.calvodex.apminsight.server.dao.InstanceType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgentConfigAPI {

    /**
     * Maps a group key (agent name, or agent name plus "_HIDDEN" or "_BUSINESS_TXN") to a
     * JSONObject of setting name to converted value.
     */
    public static JSONObject agentConfig = new JSONObject();

    public static final String HIDDEN = "HIDDEN";
    public static final String KEYTXN = "KEYTXN";
    public static final String BUSINESS_TXN = "BUSINESS_TXN";
    public static final String AGENT = "AGENT";

    public static void loadConfigFile(String configFile) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs while parsing the config file
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder bld = dbf.newDocumentBuilder();
        Map<String, String> valueMap = new HashMap<String, String>();
        // Holds the lower-cased keys seen in this call only. A key "Timeout" after "timeout" is
        // therefore rejected as a duplicate.
        Set<String> names = new HashSet<String>();
        Document doc = bld.parse(configFile);
        NodeList nodes = doc.getElementsByTagName("config");

        for (int j = 0; j < nodes.getLength(); j++) {
            Element configEl = (Element) nodes.item(j);
            String configName = configEl.getAttribute("key").trim();

            // Values from earlier elements are already stored in agentConfig when this throws.
            if (!names.add(configName.toLowerCase()))
                throw new CodedException("DUPLICATE_CONFIG_KEY", "The configuration key is duplicated: " + configName);
            // The element-level hidden flag is the default for its children. A missing attribute
            // reads as "" and Boolean.valueOf gives false.
            Boolean hiddenConfig = Boolean.valueOf(configEl.getAttribute("hidden").trim());
            if (configEl.hasChildNodes()) {
                NodeList childList = configEl.getChildNodes();
                String valueType = configEl.getAttribute("type").trim();
                for (int index = 0; index < childList.getLength(); index++) {
                    // Skips whitespace text and comment nodes between child elements.
                    if (childList.item(index).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element childEl = (Element) childList.item(index);
                    String agentName = childEl.getAttribute("name").trim();
                    String configValue = childEl.getAttribute("value").trim();
                    // Only a missing attribute throws; value="" is accepted and kept as an empty
                    // string when the type is STRING.
                    if (!childEl.hasAttribute("value"))
                        throw new CodedException("CONFIG_WITHOUT_VALUE", "The configuration default value is not present" + configValue);

                    Object value = convert(valueType, configValue);
                    // A child's own hidden attribute wins even when it is "false" and the parent
                    // says true.
                    Boolean isHiddenConfig = childEl.hasAttribute("hidden") ? Boolean.valueOf(childEl.getAttribute("hidden")) : hiddenConfig;
                    // Agent names are separated by "|", so name="A|B" stores the value under both
                    // A and B.
                    String[] agents = agentName.split("\\|");
                    // The parent's config_type takes precedence over the child's. If neither is
                    // set, the split yields one empty string, so the value is still stored once
                    // per agent, as a plain setting.
                    String[] configTypes = configEl.hasAttribute("config_type") ? (configEl.getAttribute("config_type").trim().split("\\|")) : childEl.getAttribute("config_type").trim().split("\\|");

                    for (String configType : configTypes) {
                        // Only BUSINESS_TXN, in any case, changes the group. Any other type lands
                        // in the plain group.
                        boolean isKeyTxnConfig = configType.equalsIgnoreCase(BUSINESS_TXN);
                        for (String eachAgent : agents) {
                            addToExistingConfig(eachAgent, configName, value, isHiddenConfig, isKeyTxnConfig);
                        }
                    }
                }
            } else {
                // Without child elements, agents come from the "agent" attribute instead of
                // "name".
                String supportedAgents = configEl.getAttribute("agent").trim();
                String configValue = configEl.getAttribute("value").trim();
                if (!configEl.hasAttribute("value"))
                    throw new CodedException("CONFIG_WITHOUT_VALUE", "The configuration default value is not present" + configValue);

                String valueType = configEl.getAttribute("type").trim();
                Object value = convert(valueType, configValue);
                String[] agents = supportedAgents.split("\\|");
                String[] configTypes = configEl.getAttribute("config_type").trim().split("\\|");

                for (String configType : configTypes) {
                    boolean isKeyTxnConfig = configType.equalsIgnoreCase(BUSINESS_TXN);
                    for (String eachAgent : agents) {
                        addToExistingConfig(eachAgent, configName, value, hiddenConfig, isKeyTxnConfig);
                    }
                }
            }
        }
    }

    private static void addToExistingConfig(String key, String configName, Object value, Boolean isHidden, Boolean isKeyTxnConfig) {
        // Hidden outranks business transaction. With key "X", hidden true gives "X_HIDDEN", while
        // a business-transaction setting gives "X_BUSINESS_TXN". With config_type "A|BUSINESS_TXN"
        // and not hidden, the value goes into both "X" and "X_BUSINESS_TXN".
        String indexKey = isHidden ? key + "_" + HIDDEN : (isKeyTxnConfig ? key + "_" + BUSINESS_TXN : key);
        JSONObject temp = (JSONObject) agentConfig.get(indexKey);
        if (temp == null) {
            temp = new JSONObject();
            temp.put(configName, value);
            agentConfig.put(indexKey, temp);
        } else {
            temp.put(configName, value);
        }
    }

    /**
     * The type match ignores case, and an unknown or empty type keeps the string. A value that
     * fails to parse as a number throws NumberFormatException out of loadConfigFile.
     */
    private static Object convert(String type, String value) {
        String format = type.toUpperCase();
        if (format.equals("STRING")) {
            return value;
        } else if (format.equals("BOOLEAN")) {
            return Boolean.valueOf(value);
        } else if (format.equals("INTEGER")) {
            return Integer.valueOf(value);
        } else if (format.equals("FLOAT")) {
            return Float.valueOf(value);
        } else if (format.equals("SHORT")) {
            return Short.valueOf(value);
        } else {
            return value;
        }
    }

    /**
     * Returns the stored object itself when present, so a caller's changes show in later lookups.
     * Otherwise it returns a fresh empty object.
     */
    public static JSONObject getAgentConfig(InstanceType iType) {
        JSONObject config = ((JSONObject) agentConfig.get(getAgentName(iType)));
        return config != null ? config : new JSONObject();
    }

    public static JSONObject getKeyTransactionConfig(InstanceType iType) {
        JSONObject config = ((JSONObject) agentConfig.get(getAgentName(iType) + "_" + BUSINESS_TXN));
        return config != null ? config : new JSONObject();
    }

    /**
     * Checks hiddenKey as a setting name in the agent's "_HIDDEN" group. An agent with no hidden
     * group gives false.
     */
    public static boolean isHiddenConfig(InstanceType iType, Object hiddenKey) {
        JSONObject config = ((JSONObject) agentConfig.get(getAgentName(iType) + "_" + HIDDEN));
        return config != null ? config.containsKey(hiddenKey) : false;
    }

    private static String getAgentName(InstanceType insType){
        // PHP_WINDOWS reads PHP's settings, and other types use their enum name. Agent names in
        // the file must match these names exactly, since map keys are case-sensitive.
        return (insType == InstanceType.PHP_WINDOWS) ? InstanceType.PHP.name() : insType.name();
    }
}
