/*
 * Sorts detection rule IDs into fixed groups: European national IDs, European secondary IDs,
 * non-European IDs and payment cards. The lists are built once in a static initializer when the
 * class loads. Each public predicate tests whether a rule ID is in one list, and the count method
 * reports the size of the European national ID list.
 */
package com.calvodex.dsp.riskanalysis.analyzer;

import com.calvodex.dsp.riskanalysis.RAConstants;

import java.util.Arrays;
import java.util.List;

public class RARuleAnalyzerUtil {

  /**
   * Filled once in the static block and never reassigned; the methods below only read these lists.
   */
  private static List<Long> europeanIDRules;
  private static List<Long> europeanSecondaryIDRules;
  private static List<Long> nonEuropeanIDRules;
  private static List<Long> creditCardRules;
  static {
    // Membership uses Long.equals, so a rule ID matches by value whichever Long instance the
    // caller passes.
    Long[] tempArray1 = {RAConstants.Rule.IDENTIFIKATIONSNUMMER_GERMANY, RAConstants.Rule.INSEE_FRANCE, RAConstants.Rule.ID_NUMBER_BELGIUM, RAConstants.Rule.BSN_NETHERLAND, RAConstants.Rule.IDENTIFIKATIONSNUMMER_GERMANY, RAConstants.Rule.VERSICHERUNGSNUMMER_GERMANY, RAConstants.Rule.ID_NUMBER_DENMARK, RAConstants.Rule.RODNE_NUMBER_CZECH,
      RAConstants.Rule.PPS_IRELAND, RAConstants.Rule.ID_NUMBER_GREECE, RAConstants.Rule.ID_NUMBER_HUNGARY, RAConstants.Rule.ID_NUMBER_FINLAND, RAConstants.Rule.ID_NUMBER_CZECH, RAConstants.Rule.ID_NUMBER_LATVIAN, RAConstants.Rule.ID_NUMBER_LITHUNIA, RAConstants.Rule.ID_NUMBER_NORWAY, RAConstants.Rule.ID_NUMBER_POLAND, RAConstants.Rule.SSN_SPAIN, RAConstants.Rule.ID_NUMBER_SPAIN, RAConstants.Rule.NATIONAL_ID_NUMBER_SWEDEN, RAConstants.Rule.ID_NUMBER_SWITZERLAND,
      RAConstants.Rule.ID_NUMBER_BULGARIA, RAConstants.Rule.ID_NUMBER_ESTONIA, RAConstants.Rule.ID_NUMBER_PORTUGAL};
    // Arrays.asList wraps the array as a fixed-size list; calling add or remove on it would throw
    // UnsupportedOperationException.
    europeanIDRules = Arrays.asList(tempArray1);
    Long[] tempArray2 = {RAConstants.Rule.SSN_US, RAConstants.Rule.NRIC_SINGAPORE, RAConstants.Rule.AADHAR_NUMBER};
    nonEuropeanIDRules = Arrays.asList(tempArray2);
    // VERSICHERUNGSNUMMER_GERMANY is in this list and also in the European national list, so
    // isEuropeanCountryIdNumber and isEuropeanSecondaryIdNumber both return true for it.
    Long[] tempArray3 = {RAConstants.Rule.VERSICHERUNGSNUMMER_GERMANY, RAConstants.Rule.FISCAL_ITALY,RAConstants.Rule.INSURENCE_ID_UK,RAConstants.Rule.PASSPORT_NUMBER_UK,RAConstants.Rule.PESEL_POLAND,RAConstants.Rule.PASSPORT_NUMBER_POLAND,RAConstants.Rule.PERSONAL_ID_NUMBER_SWEDEN,RAConstants.Rule.PASSPORT_NUMBER_SWEDEN,RAConstants.Rule.DRIVERS_LICENSE_NUMBER_UK,RAConstants.Rule.HEALTH_SERVICE_NUMBER_UK,RAConstants.Rule.DRIVERS_LICENSE_NUMBER_ITALY, RAConstants.Rule.DRIVERS_LICENSE_NUMBER_FRANCE,RAConstants.Rule.DRIVERS_LICENSE_NUMBER_GERMANY};
    europeanSecondaryIDRules = Arrays.asList(tempArray3);
    Long[] tempArray4 = {RAConstants.Rule.VISA_MASTER_CARD, RAConstants.Rule.VISA_CARD, RAConstants.Rule.UNION_PAY_CARD, RAConstants.Rule.INSTA_PAYMENT_CARD, RAConstants.Rule.AMEX_CARD, RAConstants.Rule.DISCOVER_CARD};
    creditCardRules = Arrays.asList(tempArray4);

  }

  /**
   * True only when ruleId equals an entry of the European national list; a rule found only in
   * another list gives false.
   */
  public static boolean isEuropeanCountryIdNumber(Long ruleId) {
    if (europeanIDRules.contains(ruleId)) {
      return true;
    }
    return false;
  }

  public static boolean isEuropeanSecondaryIdNumber(Long ruleId) {
    if (europeanSecondaryIDRules.contains(ruleId)) {
      return true;
    }
    return false;
  }

  public static boolean isCreditCard(Long ruleId) {
    if (creditCardRules.contains(ruleId)) {
      return true;
    }
    return false;
  }

  public static boolean isNonEuropeanID(Long ruleId) {
    if (nonEuropeanIDRules.contains(ruleId)) {
      return true;
    }
    return false;
  }

  /**
   * Reads the size from the list itself, so it counts every entry of the array as written above.
   */
  public static Integer countryIDNumbersCount() {
    return europeanIDRules.size();
  }
}
