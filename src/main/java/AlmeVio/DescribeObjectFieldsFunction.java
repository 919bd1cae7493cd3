package AlmeVio;

/**
 * salesforceDescribeObject, the name under which NameMapper.createOperation runs DescribeObjectOperation.
 */
public class DescribeObjectFieldsFunction extends DescribeObjectOperation {
}
