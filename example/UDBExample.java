import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.management.Environment;
import com.dralelix.udb.management.UDBManager;
import com.dralelix.udb.management.UDBManagerFactory;
import com.dralelix.udb.management.model.CookiesData;
import com.dralelix.udb.management.model.PixelData;
import com.dralelix.udb.management.model.UTIndex;
import com.dralelix.udb.management.model.UserMapping;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Makes a UDBManager against a running DynamoDB (by default the stand-in on localhost:8000),
 * ensures the tables, then saves and reads back a user mapping and a cookies record.
 */
public class UDBExample {

    public static void main(String[] args) throws Exception {
        DynamoClientConfig config = new DynamoClientConfig();
        // The first argument, when given, overrides the endpoint.
        config.endpoint = args.length > 0 ? args[0] : "http://localhost:8000";
        config.accessKey = "example";
        config.secretAccessKey = "example";
        config.username = "example";
        UDBManager manager = UDBManagerFactory.getInstance().createUDBManager(config, Environment.DEV);
        // Runs before any read or save below.
        manager.ensureTables();

        // A save names the lastUpdate it was based on, so the stored record, if any, comes first
        UserMapping stored = manager.getUserMapping("partner-user-1", "partner");
        manager.saveUserMapping(new UserMapping("partner-user-1", "partner", "user-1",
                stored != null ? stored.getLastUpdate() : null, new Date()));
        System.out.println(manager.getUserMapping("partner-user-1", "partner"));

        PixelData pixel = new PixelData();
        pixel.setPixelId(7);
        Map<UTIndex, String> utValues = new EnumMap<UTIndex, String>(UTIndex.class);
        utValues.put(UTIndex.UT1, "campaign-a");
        pixel.setUtValues(utValues);
        // Same read-before-save pattern as the user mapping: the stored lastUpdate, or null when
        // nothing is stored yet.
        CookiesData storedCookies = manager.getCookies("user-1", 42);
        manager.saveCookies(new CookiesData(storedCookies != null ? storedCookies.getLastUpdate() : null,
                "user-1", 42, Collections.singletonList(pixel)));
        System.out.println(manager.getCookies("user-1", 42));

        // Releases the DynamoDB client the factory built for this manager.
        manager.shutdown();
    }
}
