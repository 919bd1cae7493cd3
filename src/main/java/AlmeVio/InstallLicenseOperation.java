package AlmeVio;

/**
 * coreInstallLicense: SYS_ACTIVATELICENSE (ProductKey) and SYS_INSTALLTRIALLICENSE (Name, Email)
 * ask the licence service for a licence to keep in FileLocation. The procedures return no rows.
 */
public class InstallLicenseOperation implements SchemaCreator2 {
    public void execute(RequestContext context) throws ApiException {
        LicenseManager.installLicense(context.getValue("ProductKey"), context.getValue("Name"), context.getValue("Email"),
                context.getValue("FileLocation"));
    }
}
