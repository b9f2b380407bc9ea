package contractor.dataModel.validateSms;

/**
 * The nested result of the SMS check; the reply carries no fields that the app reads.
 */
public class ValidateSmsResult {
}
