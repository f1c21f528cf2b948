/*
 * Parses a STIX 1 XML document and adds its indicator values to ThreatStore trees named per server
 * id: single IPv4 addresses go to the IP tree, IPv4 networks and ranges to the IP range tree as
 * low/high integer pairs, and URLs and FQDN domain names to the URL tree. The entry point builds a
 * STIXPackage, then walks the observables of its Indicators block and of its Observables block;
 * each observable is either one object, dispatched by its property type, or an AND composition
 * walked recursively. Between items the walk checks the thread's interrupt flag and, when set,
 * restores it and stops, so the caller can still see the interruption.
 */
package com.calvodex.ela.server.threat.util.taxii;

import com.calvodex.ela.server.threat.constants.MapName;
import com.calvodex.ela.server.threat.constants.ThreatConstants;
import com.calvodex.ela.server.threat.data.ThreatStore;
import com.calvodex.ela.server.threat.util.IPtoCIDR;
import com.calvodex.ela.server.threat.util.SubnetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.mitre.cybox.common_2.ConditionTypeEnum;
import org.mitre.cybox.common_2.ObjectPropertiesType;
import org.mitre.cybox.common_2.StringObjectPropertyType;
import org.mitre.cybox.cybox_2.ObjectType;
import org.mitre.cybox.cybox_2.Observable;
import org.mitre.cybox.cybox_2.ObservableCompositionType;
import org.mitre.cybox.cybox_2.OperatorTypeEnum;
import org.mitre.cybox.cybox_2.RelatedObjectsType;
import org.mitre.cybox.objects.Address;
import org.mitre.cybox.objects.CategoryTypeEnum;
import org.mitre.cybox.objects.DomainName;
import org.mitre.cybox.objects.URIObjectType;
import org.mitre.cybox.objects.URITypeEnum;
import org.mitre.stix.common_1.IndicatorBaseType;
import org.mitre.stix.indicator_2.Indicator;
import org.mitre.stix.stix_1.STIXPackage;

public class STIX1Processor {

    private static Logger logger = Logger.getLogger ( com.calvodex.ela.server.threat.util.taxii.STIX1Processor.class.getName ( ) );

    /**
     * A RuntimeException from parsing or from the walk is logged and ends processing of this
     * document; values already added stay in the store.
     */
    public static void processSTIXPackage(Long serverId, String stixXMLString) {
        try {
            // Create STIXPackage object from XML string
            STIXPackage stixPackage = STIXPackage.fromXMLString ( stixXMLString );
            // Thread.interrupted clears the flag, so it is set again before returning; every later
            // check in this class follows the same pattern.
            if ( Thread.interrupted ( ) ) {
                logger.log ( Level.SEVERE, "STIXProcessor interrupted 1" );
                Thread.currentThread ( ).interrupt ( );
                return;
            }
            // Processes all indicators and observables in the STIX package
            processSTIXPackage ( serverId, stixPackage );
        } catch (RuntimeException e) {
            logger.log ( Level.SEVERE, "Exception while parsing. May not be a stix package", e );
        }
    }

    /*
     * Method to address the complete STIXPackage object and then process the
     * individual properties within
     */
    private static void processSTIXPackage(Long serverId, STIXPackage stixPackage) {
        //// Get Inidicators
        // Check for the presence of Indicators block
        List<IndicatorBaseType> indicatorBaseTypes;
        // Both the block and its list may be absent; either being null skips straight to the
        // Observables block.
        if ( stixPackage.getIndicators ( ) != null && ( indicatorBaseTypes = stixPackage.getIndicators ( ).getIndicators ( ) ) != null ) {
            // Iterate the Indicator
            for (IndicatorBaseType indicatorBaseType : indicatorBaseTypes) {
                // The break leaves only this loop; because the flag is restored, the Observables
                // loop's own check then stops on its first item.
                if ( Thread.interrupted ( ) ) {
                    logger.log ( Level.SEVERE, "STIXProcessor interrupted 2" );
                    Thread.currentThread ( ).interrupt ( );
                    break;
                }
                // An indicator without an observable yields null here, which processSTIXObservable
                // ignores.
                Indicator indicator = (Indicator) indicatorBaseType;
                Observable observable = indicator.getObservable ( );

                // Process Observable
                processSTIXObservable ( serverId, observable );
            }
        }

        //// Get Observables
        // Check for the presence of Observable block
        List<Observable> observables;
        // Observables listed directly in the package go through the same path as those inside
        // indicators, so a value present in both is passed to the store twice.
        if ( stixPackage.getObservables ( ) != null && ( observables = stixPackage.getObservables ( ).getObservables ( ) ) != null ) {
            // Iterate the Observables
            for (Observable observable : observables) {
                if ( Thread.interrupted ( ) ) {
                    logger.log ( Level.SEVERE, "STIXProcessor interrupted 3" );
                    Thread.currentThread ( ).interrupt ( );
                    break;
                }
                // Process Observable
                processSTIXObservable ( serverId, observable );
            }
        }
    }

    /*
     * Method process the Observables within the Indicator, Observables block
     * of the STIXPackage
     */
    private static void processSTIXObservable(Long serverId, Observable observable) {
        // A direct object takes precedence; the composition is read only when there is no object,
        // and an observable with neither is ignored.
        if ( observable == null ) {
            return;
        }
        // Check whether an ObservableType object is present
        ObjectType observableObjectType = observable.getObject ( );
        if ( observableObjectType == null ) {
            // Check whether an ObservableCompositionType object is present
            ObservableCompositionType observableCompositionType = observable.getObservableComposition ( );
            if ( observableCompositionType != null ) {
                // Process ObservableCompositionType object
                processSTIXObservableCompositionType ( serverId, observableCompositionType );
            }
        } else {
            // Process ObservableType object
            processSTIXObservableObjectType ( serverId, observableObjectType );
        }
    }

    /*
     * Method to process an ObservableCompositionType object within a
     * STIXObservable
     */
    private static void processSTIXObservableCompositionType(Long serverId, ObservableCompositionType observableCompositionType) {
        // Only AND compositions produce store entries: each member is either a nested composition,
        // handled recursively, or a plain observable whose object is processed unless the
        // observable carries an idref.
        List<Observable> observables = observableCompositionType.getObservables ( );
        // Check the type operator of ObservableCompositionType
        if ( observableCompositionType.getOperator ( ) == OperatorTypeEnum.AND ) {
            // Iterate Observables
            for (Observable observable : observables) {
                ObservableCompositionType childObservableCompositionType;
                if ( ( childObservableCompositionType = observable.getObservableComposition ( ) ) != null ) { // sub-level
                    // The interrupt check runs only before descending into a nested composition,
                    // not before plain members.
                    if ( Thread.interrupted ( ) ) {
                        logger.log ( Level.SEVERE, "STIXProcessor interrupted 4" );
                        Thread.currentThread ( ).interrupt ( );
                        break;
                    }
                    processSTIXObservableCompositionType ( serverId, childObservableCompositionType );
                } else {
                    // Check for reference to other observable
                    if ( observable.getIdref ( ) == null ) {
                        // Process the observable's object
                        processSTIXObservableObjectType ( serverId, observable.getObject ( ) );
                    }
                }
            }
        } else if ( observableCompositionType.getOperator ( ) == OperatorTypeEnum.OR ) {
            // None of an OR composition's members reach the store, and the skip is logged only at
            // FINER.
            logger.finer ( "Skipping as an OR composition is received" );
        } else if ( observableCompositionType.getOperator ( ) == null ) {
            // A missing operator is logged as severe and the composition's members are not
            // processed.
            logger.severe ( "Operator not found" );
        }
    }

    /*
     * Method to process an ObservableType object within STIXObservable
     */
    private static void processSTIXObservableObjectType(Long serverId, ObjectType observableObjectType) {
        // Grab related ObservableType objects
        RelatedObjectsType relatedObjectsType = observableObjectType.getRelatedObjects ( );
        // An object with related objects is skipped entirely, even when its own properties hold a
        // usable value.
        if ( relatedObjectsType != null ) {
            // Means object is partially defined
            // We will skip
        } else {
            // We have the object only, here
            ObjectPropertiesType objectPropertiesType = observableObjectType.getProperties ( );
            // Only Address, URIObjectType and DomainName properties are handled; any other
            // property type is ignored.
            if ( objectPropertiesType != null ) {

                // Check whether the object holds data of an address
                if ( objectPropertiesType instanceof Address ) {
                    Address addressProperties = (Address) objectPropertiesType;
                    processAddressProperties ( serverId, addressProperties );
                } else if ( objectPropertiesType instanceof URIObjectType ) {
                    URIObjectType urlProperties = (URIObjectType) objectPropertiesType;
                    processURIObjectProperties ( serverId, urlProperties );

                } else if ( objectPropertiesType instanceof DomainName ) {
                    DomainName domainNameProperties = (DomainName) objectPropertiesType;
                    processDomainNameProperties ( serverId, domainNameProperties );

                }
            }
        }
    }

    /**
     * Needs a value and a category; the condition matters only for IPV_4_NET. Any exception, such
     * as an unparsable subnet, is logged here, so only this address is lost and the walk continues
     * with the next object.
     */
    private static void processAddressProperties(Long serverId, Address addressProperties) {
        try {
            // Check STIX_Address Category
            StringObjectPropertyType addressValuePropertyType = addressProperties.getAddressValue ( );
            CategoryTypeEnum addressCategoryTypeEnum = addressProperties.getCategory ( );
            if ( addressValuePropertyType != null ) {
                ConditionTypeEnum addressConditionTypeEnum = addressValuePropertyType.getCondition ( );
                if ( addressValuePropertyType.getValue ( ) != null ) {
                    String addressValue = addressValuePropertyType.getValue ( ).toString ( );
                    if ( addressCategoryTypeEnum != null ) {
                        // Both tree names are resolved before the switch, even for categories that
                        // store nothing.
                        String treeNameIP = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.IP );
                        String treeNameSub = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.IP_RANGE );
                        switch (addressCategoryTypeEnum) {
                            // A single address is stored as its raw string, whatever its
                            // condition.
                            case IPV_4_ADDR:
                                // Signifies that this object holds a single IPv4 address
                                ThreatStore.getThreatStore ( ).add ( treeNameIP, addressValue );
                                break;

                            case IPV_4_NET:
                                if ( addressConditionTypeEnum != null ) {
                                    // Signifies that this object holds an IPv4 network
                                    String delimiter = addressValuePropertyType.getDelimiter ( );
                                    // A value containing '/' but not the delimiter is one CIDR
                                    // network, stored as the integer range from its low to its
                                    // high address.
                                    if ( addressValue.contains ( "/" ) && ( !addressValue.contains ( delimiter ) ) ) {
                                        SubnetUtils sub1 = new SubnetUtils ( addressValue );
                                        sub1.setInclusiveHostCount ( true );
                                        SubnetUtils.SubnetInfo subnetInfo = sub1.getInfo ( );
                                        ThreatStore.getThreatStore ( ).put ( treeNameSub, subnetInfo.asInteger ( subnetInfo.getLowAddress ( ) ), subnetInfo.asInteger ( subnetInfo.getHighAddress ( ) ) );

                                    } else if ( addressConditionTypeEnum == ConditionTypeEnum.INCLUSIVE_BETWEEN && addressValue.contains ( delimiter ) ) {
                                        String[] addressValueArray = addressValue.split ( delimiter );
                                        ArrayList<String> cidrList = IPtoCIDR.ipRange2cidr ( addressValueArray[0], addressValueArray[1] );
                                        for (String cidr : cidrList) {

                                            SubnetUtils sub1 = new SubnetUtils ( cidr );
                                            sub1.setInclusiveHostCount ( true );
                                            SubnetUtils.SubnetInfo subnetInfo = sub1.getInfo ( );

                                            ThreatStore.getThreatStore ( ).put ( treeNameSub, subnetInfo.asInteger ( subnetInfo.getLowAddress ( ) ), subnetInfo.asInteger ( subnetInfo.getHighAddress ( ) ) );
                                        }
                                    }
                                }
                                break;

                            // Unlike IPV_4_NET, these categories skip values listed exactly in
                            // RESERVED_SUBNET, and a value without '/' is dropped rather than
                            // stored as an address.
                            case IPV_4_NET_MASK:
                            case CIDR:
                                // Signifies that this object holds an IPv4 network with a mask
                                if ( !ThreatConstants.RESERVED_SUBNET.contains ( addressValue ) ) {
                                    if ( addressValue.contains ( "/" ) ) {
                                        SubnetUtils sub1 = new SubnetUtils ( addressValue );
                                        sub1.setInclusiveHostCount ( true );
                                        SubnetUtils.SubnetInfo subnetInfo = sub1.getInfo ( );
                                        ThreatStore.getThreatStore ( ).put ( treeNameSub, subnetInfo.asInteger ( subnetInfo.getLowAddress ( ) ), subnetInfo.asInteger ( subnetInfo.getHighAddress ( ) ) );
                                    }
                                }
                                break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.log ( Level.SEVERE, "processAddressProperties", e );
        }
    }

    private static void processURIObjectProperties(Long serverId, URIObjectType uriObjectType) {
        if ( uriObjectType.getValue ( ) != null ) {
            if ( uriObjectType.getType ( ) != null && uriObjectType.getType ( ) == URITypeEnum.URL ) {
                String value = uriObjectType.getValue ( ).getValue ( ).toString ( );
                if ( value.endsWith ( "/" ) ) {
                    value = value.substring ( 0, value.length ( ) - 1 );
                }
                String treeNameUrl = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.URL );
                ThreatStore.getThreatStore ( ).add ( treeNameUrl, value );
            }
        }
    }
    
    private static void processDomainNameProperties(Long serverId, org.mitre.cybox.objects.DomainName domainName){
         if ( domainName.getValue() != null ) {
                // A domain with no type is accepted; one typed as anything but FQDN, compared
                // case-insensitively, is skipped.
                if ( domainName.getType() != null && !"FQDN".equalsIgnoreCase(domainName.getType().toString()) ) {
                   return ;
                }
                // A negated DOES_NOT_EQUAL value is not an indicator to store, so it is skipped.
                if(domainName.getValue().getCondition() != null && domainName.getValue().getCondition() == ConditionTypeEnum.DOES_NOT_EQUAL){
                    return ;
                }
                String value = domainName.getValue().getValue().toString();
                // Domain names share the URL tree with URLs rather than having a tree of their
                // own.
                String treeNameDn = ThreatStore.getCreatorTaxiiTreeName ( serverId, MapName.URL );
                ThreatStore.getThreatStore ( ).add ( treeNameDn, value );
            }
    }

}
