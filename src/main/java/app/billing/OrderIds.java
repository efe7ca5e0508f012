/*
 * Holds a fixed set of order ids that BillingManager checks through containsOrderId before
 * granting any entitlement. The set is filled once, in the static initializer, when the class is
 * first used, and afterwards it is only read. The class is abstract, so it cannot be instantiated
 * directly, and the shown code uses it only through its static method. Matching is an exact,
 * case-sensitive string comparison, so an id must be listed here character for character for its
 * order to be excluded.
 */
package app.billing;

import java.util.HashSet;
import java.util.Set;

public abstract class OrderIds {

    // Orders for which no entitlement is granted.
    private static Set knownOrderIds = new HashSet<String>();

    static{
        // Entries must equal the order id string the purchase returns, including prefix and
        // dashes. Adding the same id twice has no effect, because the collection is a set.
        knownOrderIds.add("GPA.3383-9305-5646-76777");
        knownOrderIds.add("GPA.3339-3798-5023-38935");
        knownOrderIds.add("GPA.3317-4945-2532-36541");
        knownOrderIds.add("GPA.3382-9801-0526-26501");
        knownOrderIds.add("GPA.3322-3961-5147-11645");
        knownOrderIds.add("GPA.3300-7003-3223-72109");
        knownOrderIds.add("GPA.3368-2464-2040-16798");
        knownOrderIds.add("GPA.3310-2856-9681-44149");
        knownOrderIds.add("GPA.3310-4626-2138-54051");
        knownOrderIds.add("GPA.3369-4864-6523-94795");
        knownOrderIds.add("GPA.3343-3700-0412-16055");
        knownOrderIds.add("GPA.3324-8801-0420-15897");
        knownOrderIds.add("GPA.3335-9428-7116-32181");
        knownOrderIds.add("GPA.3353-1773-2035-45421");
        knownOrderIds.add("GPA.3316-1117-7714-71454");
        knownOrderIds.add("GPA.3334-8626-5151-65168");
        knownOrderIds.add("GPA.3351-2339-4251-93364");
        knownOrderIds.add("GPA.3393-7425-2441-52821");
        knownOrderIds.add("GPA.3351-6485-1958-28889");
        knownOrderIds.add("GPA.3305-5063-9550-07472");
        knownOrderIds.add("GPA.3396-7746-3280-66694");
        knownOrderIds.add("GPA.3353-0793-6131-80958");
        knownOrderIds.add("GPA.3314-0159-5095-95941");
        knownOrderIds.add("GPA.3364-4266-2901-99882");
        knownOrderIds.add("GPA.3359-4290-8789-71236");
        knownOrderIds.add("GPA.3312-3983-8963-17351");
        knownOrderIds.add("GPA.3355-4090-7924-69657");
        knownOrderIds.add("GPA.3327-2177-3745-23101");
        knownOrderIds.add("GPA.3314-4038-5253-97965");
        knownOrderIds.add("GPA.3346-4718-2467-53266");
        knownOrderIds.add("GPA.3330-1445-6013-68227");
        knownOrderIds.add("GPA.3322-1020-6191-45937");
        knownOrderIds.add("GPA.3389-0593-8903-58747");
        knownOrderIds.add("GPA.3376-6027-8734-18233");
        knownOrderIds.add("GPA.3356-6524-9879-77861");
        knownOrderIds.add("GPA.3336-8638-5906-17783");
        knownOrderIds.add("GPA.3333-6777-8699-06996");
        knownOrderIds.add("GPA.3348-7051-0092-26793");
        knownOrderIds.add("GPA.3325-4629-4074-12546");
        knownOrderIds.add("GPA.3371-0184-7067-59473");
        knownOrderIds.add("GPA.3379-2991-9324-27942");
        knownOrderIds.add("GPA.3334-2417-1771-16997");
        knownOrderIds.add("GPA.3367-0434-0086-37260");
        knownOrderIds.add("GPA.3391-8125-4601-84054");
        knownOrderIds.add("GPA.3302-1370-6984-19419");
        knownOrderIds.add("GPA.3339-4728-6519-52745");
        knownOrderIds.add("GPA.3318-8310-9105-76255");
        knownOrderIds.add("GPA.3331-6599-6150-68427");
        knownOrderIds.add("GPA.3313-7851-2393-26733");
        knownOrderIds.add("GPA.3343-9489-2767-28760");
        knownOrderIds.add("GPA.3397-6243-7953-25948");
        knownOrderIds.add("GPA.3362-6490-7748-48083");
        knownOrderIds.add("GPA.3346-2779-9542-36670");
        knownOrderIds.add("GPA.3300-7402-0605-06738");
        knownOrderIds.add("GPA.3321-8319-3165-36722");
        knownOrderIds.add("GPA.3392-0951-6286-81874");
        knownOrderIds.add("GPA.3348-6196-1668-93204");
        knownOrderIds.add("GPA.3394-7027-1121-74469");
        knownOrderIds.add("GPA.3314-5844-1848-87235");
        knownOrderIds.add("GPA.3368-4018-5109-03994");
        knownOrderIds.add("GPA.3371-9513-5274-93407");
        knownOrderIds.add("GPA.3338-7547-1417-14974");
        knownOrderIds.add("GPA.3346-5527-6340-53468");
        knownOrderIds.add("GPA.3380-5950-6043-76714");
    }


    /**
     * Returns true only for an id in the set. A null id returns false, since no null entry is ever
     * added, so a purchase without an order id is granted as usual.
     */
    public static boolean containsOrderId(String orderId){

        return knownOrderIds.contains(orderId);
    }
}
