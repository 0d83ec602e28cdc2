/*
 * Plain holder of five string values; create copies its arguments into slot1 through slot5 in
 * order.
 */
package app.pay2;

public class ReportInfo {
    public String slot1;
    public String slot2;
    public String slot3;
    public String slot4;
    public String slot5;

    public static ReportInfo create(String p1, String p2, String p3, String p4, String p5) {
        ReportInfo reportInfo = new ReportInfo();
        reportInfo.slot1 = p1;
        reportInfo.slot2 = p2;
        reportInfo.slot3 = p3;
        reportInfo.slot4 = p4;
        reportInfo.slot5 = p5;
        return reportInfo;
    }
}
