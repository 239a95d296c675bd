/*
 * Holds all of the app's built-in help text as constant data in one singleton object, with no
 * logic of its own. Each Category bundles intro paragraphs, a list of Tool entries and, for the
 * car category only, a list of guides. Each Tool entry has an Android package name, a skill level,
 * use cases, step-by-step Example values, tips and cautions. The car category is assembled from
 * three private lists declared above it, and `categories` then collects the three categories in
 * display order. Because object properties initialise top to bottom, each list must be declared
 * before any property that reads it. The glossary is a separate flat list and is not linked to any
 * category id.
 */
package dev.a17.bridavex

/** All the knowledge shipped inside the app. */
object Content {

    // ---------------------------------------------------------------- NFC
    val nfc = Category(
        id = "nfc",
        icon = "🏷️",
        name = "NFC",
        tagline = "Read, identify and program tap-to-use tags",
        blurb = listOf(
            "NFC (Near Field Communication) is the same short-range radio your bank card and Apple Pay use. It only works at 1–4 cm, so you have to almost touch the phone to the tag.",
            "An NFC tag is a tiny chip with an antenna, usually inside a sticker, key fob or card. It has no battery: the phone powers it for a split second while reading it.",
            "Tags can store a small amount of data — a web link, Wi-Fi password, contact card or a short text. When you tap the phone on it, the phone does something with that data.",
            "Why use this phone instead of the iPhone? Android lets apps react to tags in the background, run automations from them, and see low-level details of the chip (type, memory, ID). It's a better workbench for experimenting.",
            "Where is the reader on this phone? On the back, roughly the middle. If a tag doesn't react, slide the phone slowly over it — there's a sweet spot.",
        ),
        tools = listOf(
            Tool(
                pkg = "com.wakdev.wdnfc",
                name = "NFC Tools",
                description = "Read and write tags — the one to start with",
                level = "Beginner",
                whatItDoes = "Shows what is stored on any tag you tap, and lets you write your own content onto blank tags: links, text, Wi-Fi details, contacts, locations, and more. It has four tabs: Read, Write, Other (copy, erase, lock) and Tasks (automations — needs the NFC Tasks app below).",
                useWhen = listOf(
                    "You found a tag (museum, poster, product) and want to know what's on it.",
                    "You want a sticker that shares your Wi-Fi with guests in one tap.",
                    "You want to stick a tag on something you built that opens its manual, STL file or a web page.",
                ),
                examples = listOf(
                    Example(
                        title = "Read a tag",
                        steps = listOf(
                            "Open NFC Tools and stay on the READ tab.",
                            "Hold the back of the phone on the tag for a second.",
                            "You'll see the tag type (e.g. NTAG215), its serial number, how much memory it has and, under \"Record\", what's stored on it.",
                        ),
                    ),
                    Example(
                        title = "Make a Wi-Fi sticker for guests",
                        steps = listOf(
                            "Get a blank NTAG213/215/216 sticker (cheap packs online).",
                            "Open the WRITE tab → Add a record → Wi-Fi network.",
                            "Type your network name (SSID), choose the security (usually WPA2/WPA3) and the password.",
                            "Tap Write, then hold the phone on the sticker until it says done.",
                            "Test it: an Android phone joins the Wi-Fi on tap; an iPhone shows a notification to join.",
                        ),
                    ),
                    Example(
                        title = "Tag a 3D-printed part with its documentation",
                        steps = listOf(
                            "Embed or glue a sticker inside/under the part (pause the print at a layer and drop it in, then print over it).",
                            "WRITE tab → Add a record → URL/URI.",
                            "Paste the link to the project page, manual or STL on your drive.",
                            "Write it. Anyone who taps the part with a phone opens the link.",
                        ),
                    ),
                ),
                tips = listOf(
                    "Plastic and wood are fine to put tags under (a few mm). Metal blocks NFC — use special \"on-metal\" tags for metal surfaces.",
                    "NTAG213 holds ~140 bytes (a link), NTAG215 ~500, NTAG216 ~880. For a URL, 213 is enough.",
                    "You can rewrite a tag as many times as you want — unless you lock it.",
                ),
                caution = listOf("\"Lock tag\" (in the Other tab) is permanent. A locked tag can never be changed again. Only lock tags you leave in public places."),
            ),
            Tool(
                pkg = "com.wakdev.nfctasks",
                name = "NFC Tasks",
                description = "Turn a tag tap into an action on this phone",
                level = "Beginner",
                whatItDoes = "A free companion for NFC Tools. In NFC Tools' TASKS tab you build a list of actions (turn on Wi-Fi, set silent mode, open an app, start a timer…) and write it onto a tag. NFC Tasks is the part that actually runs those actions when this phone taps the tag.",
                useWhen = listOf(
                    "You repeat the same few settings at the same place every day (desk, bed, car, workbench).",
                    "You want physical \"buttons\" without any electronics.",
                ),
                examples = listOf(
                    Example(
                        title = "Workbench tag: get ready to work on electronics",
                        steps = listOf(
                            "Install NFC Tasks (it has no screen of its own; that's normal).",
                            "In NFC Tools open the TASKS tab → Add a task.",
                            "Add: Wi-Fi → On, Sound profile → Vibrate, Launch app → (for example) WiFiAnalyzer or a serial terminal.",
                            "Tap Write and hold the phone on a sticker. Stick it on the bench.",
                            "From now on, tapping that sticker with this phone runs all three actions.",
                        ),
                    ),
                    Example(
                        title = "Bedside tag: night mode",
                        steps = listOf(
                            "TASKS → Add: Do Not Disturb → On, Brightness → Low, Alarm → Set for 7:00.",
                            "Write it to a sticker on the nightstand.",
                        ),
                    ),
                ),
                tips = listOf(
                    "These task tags only do something on phones that have NFC Tasks installed. On other phones they do nothing — so they're safe in your home.",
                    "Samsung also has its own automation (Settings → Modes and Routines). NFC Tasks is the simpler way to trigger things by tap.",
                ),
            ),
            Tool(
                pkg = "com.nxp.taginfolite",
                name = "NXP TagInfo",
                description = "Identify exactly what chip a tag or card is",
                level = "Intermediate",
                whatItDoes = "Made by NXP, the company that makes most NFC chips. It doesn't write anything — it tells you precisely what a tag is: the chip family and model, memory size and layout, whether it's write-protected, and what data formats it holds. Think of it as a multimeter for NFC.",
                useWhen = listOf(
                    "You bought a pack of stickers and want to check they really are NTAG215 (not a cheaper chip).",
                    "A tag won't write and you want to know if it's locked or the wrong type.",
                    "You're curious what technology a card or tag uses before buying more for a project.",
                ),
                examples = listOf(
                    Example(
                        title = "Check a new pack of tags",
                        steps = listOf(
                            "Open TagInfo and tap one sticker.",
                            "Look at the first lines: IC type (e.g. \"NTAG215\") and Memory size.",
                            "Scroll to see if it's already formatted (NDEF) and whether it's read-only.",
                            "Tap Save (or Share) if you want to keep a report.",
                        ),
                    ),
                    Example(
                        title = "Why won't this tag write?",
                        steps = listOf(
                            "Tap the tag in TagInfo.",
                            "If it says \"read-only\" or \"locked\", it can't be changed — use a new one.",
                            "If the chip is not an NTAG/NDEF-type tag, NFC Tools may not be able to write links to it; buy NTAG21x stickers instead.",
                        ),
                    ),
                ),
                tips = listOf("This phone's NFC chip (by ST) reads a wide range of tag families, including older ones some phones can't read."),
                caution = listOf("Use it on tags and cards that are yours. Building access cards, transit cards and bank cards belong to their issuer."),
            ),
        ),
    )

    // ------------------------------------------------------------ Network
    val network = Category(
        id = "network",
        icon = "🌐",
        name = "Network",
        tagline = "See your Wi-Fi, find devices, test connections",
        blurb = listOf(
            "Your home network is the router plus everything connected to it: phones, laptops, TV, 3D printer, ESP32 boards. Each one gets an address (an IP like 192.168.1.42) so the others can find it.",
            "These tools answer practical questions: Is my Wi-Fi strong enough where the printer is? What's the IP of my ESP32? Is that device online? Why is the internet slow?",
            "Why use this phone instead of the iPhone? iOS doesn't let apps scan nearby Wi-Fi networks or see channel and signal details. Android does, so this phone works like a pocket Wi-Fi meter.",
            "Only scan networks you own or have permission to test.",
        ),
        tools = listOf(
            Tool(
                pkg = "com.vrem.wifianalyzer",
                name = "WiFiAnalyzer",
                description = "See every Wi-Fi around you, its channel and strength",
                level = "Beginner",
                whatItDoes = "Free and open source, with no ads. It lists all Wi-Fi networks in range with their signal strength, channel and band (2.4 or 5 GHz), and draws graphs so you can see which channels are crowded. It's how you find out why Wi-Fi is bad in a certain spot.",
                useWhen = listOf(
                    "Your ESP32, smart plug or printer keeps disconnecting.",
                    "You want to pick the best channel for your router.",
                    "You're deciding where to put a router or a Wi-Fi extender.",
                ),
                examples = listOf(
                    Example(
                        title = "Is the signal good enough where my ESP32 / printer sits?",
                        steps = listOf(
                            "Open WiFiAnalyzer and allow Location when asked (Android requires it for Wi-Fi scanning — the app doesn't track you).",
                            "Stand exactly where the device is.",
                            "Find your network in the Access Points list and read the number in dBm.",
                            "-30 to -60 dBm: excellent. -60 to -70: good. -70 to -80: weak, expect drops. Below -80: move the device or the router.",
                        ),
                    ),
                    Example(
                        title = "Pick a less crowded 2.4 GHz channel",
                        steps = listOf(
                            "Open the Channel Graph view (menu → Channel Graph) and select 2.4 GHz.",
                            "Each hill is a network; overlapping hills fight for airtime.",
                            "On 2.4 GHz only channels 1, 6 and 11 don't overlap. Pick the one with the fewest/weakest neighbours.",
                            "Change it in your router's settings page, then check the graph again.",
                        ),
                    ),
                ),
                tips = listOf(
                    "ESP32 and most IoT devices only use 2.4 GHz. If your router merges 2.4 and 5 GHz under one name, devices sometimes struggle — a separate 2.4 GHz name can help.",
                    "Android limits apps to 4 Wi-Fi scans every 2 minutes. To get live updates, turn off \"Wi-Fi scan throttling\" in Settings → Developer options.",
                    "dBm numbers are negative: closer to zero is stronger. -50 is better than -75.",
                ),
            ),
            Tool(
                pkg = "com.overlook.android.fing",
                name = "Fing",
                description = "Find every device connected to your network",
                level = "Beginner",
                whatItDoes = "Scans the network you're connected to and lists every device on it, with its name, brand, IP address and MAC address. The free version is enough for finding devices and checking who's connected.",
                useWhen = listOf(
                    "You flashed an ESP32 / set up a 3D printer and need its IP address to open its web page.",
                    "You want to check whether a device is actually connected.",
                    "You see an unknown device and want to know what it is.",
                ),
                examples = listOf(
                    Example(
                        title = "Find the IP of your ESP32 or 3D printer",
                        steps = listOf(
                            "Connect this phone to the same Wi-Fi as the device.",
                            "Open Fing and tap Scan (or pull down to refresh).",
                            "Look for names like \"espressif\", \"esp32-xxxx\", \"klipper\", \"octopi\" or the printer brand.",
                            "Tap it to see its IP (e.g. 192.168.1.57). Type that IP into Brave to open the device's web page.",
                        ),
                    ),
                    Example(
                        title = "Who's on my Wi-Fi?",
                        steps = listOf(
                            "Run a scan and go through the list.",
                            "Fing guesses the type (phone, TV, laptop). Rename the ones you recognise so next time unknown ones stand out.",
                        ),
                    ),
                ),
                tips = listOf(
                    "Espressif (the ESP32 maker) is shown as the brand for most ESP32/ESP8266 boards.",
                    "Fing pushes an account and paid features. You can skip sign-in for basic scanning.",
                    "Tip for makers: in your router you can \"reserve\" an IP for a device so it never changes.",
                ),
            ),
            Tool(
                pkg = "net.techet.netanalyzerlite.an",
                name = "Network Analyzer",
                description = "Ping, port check, DNS lookup and traceroute",
                level = "Intermediate",
                whatItDoes = "A set of classic network tests in one app. Ping checks if a device answers and how fast. Port scan checks which services a device offers (web page, MQTT, SSH…). DNS lookup turns a name like google.com into an IP. Traceroute shows the path your data takes across the internet.",
                useWhen = listOf(
                    "A device's web page won't load — is the device dead, or just the web server?",
                    "Your MQTT broker / Home Assistant isn't reachable from a sensor.",
                    "A website is down for you — is it your network or theirs?",
                ),
                examples = listOf(
                    Example(
                        title = "Is my printer alive?",
                        steps = listOf(
                            "Open the Ping tab and type the printer's IP (find it with Fing).",
                            "Tap Ping. Replies with a time (e.g. 8 ms) mean the device is on the network.",
                            "No replies / timeout: it's off, on another network, or blocks ping.",
                        ),
                    ),
                    Example(
                        title = "Is the service I need actually running?",
                        steps = listOf(
                            "Open the Port Scan (LAN tab → device → scan, or the Port Scanner tool) and enter the device IP.",
                            "Common ports: 80 = web page, 443 = secure web page, 22 = SSH, 1883 = MQTT, 8123 = Home Assistant, 7125 = Moonraker (Klipper).",
                            "Open = something is listening. Closed = the device is up but that service isn't running.",
                        ),
                    ),
                ),
                tips = listOf("Ping times on home Wi-Fi are normally 2–20 ms. Hundreds of ms or lost packets point to a weak signal."),
                caution = listOf("Port-scan only your own devices or networks you're allowed to test."),
            ),
            Tool(
                pkg = "org.zwanoo.android.speedtest",
                name = "Speedtest by Ookla",
                description = "How fast is the internet, right here?",
                level = "Beginner",
                whatItDoes = "Measures your internet connection: download speed (how fast things arrive), upload speed (how fast you send) and ping (reaction time). Works on Wi-Fi and mobile data.",
                useWhen = listOf(
                    "The internet feels slow and you want a number to compare.",
                    "Comparing Wi-Fi in different rooms, or Wi-Fi vs mobile data.",
                    "Checking you get the speed your internet plan promises.",
                ),
                examples = listOf(
                    Example(
                        title = "Find the weak room",
                        steps = listOf(
                            "Run a test next to the router. Note download, upload and ping.",
                            "Run it again in the room that feels slow.",
                            "A big drop away from the router means a Wi-Fi coverage problem, not the internet itself.",
                        ),
                    ),
                ),
                tips = listOf(
                    "Mbps = megabits per second. 25+ Mbps is fine for HD video; 100+ is comfortable for a household.",
                    "Each test uses some data. On mobile data, a test can use 100–500 MB.",
                ),
            ),
            Tool(
                pkg = "com.termux",
                name = "Termux",
                description = "A real Linux command line in your pocket",
                level = "Advanced",
                whatItDoes = "Gives the phone a Linux terminal where you type commands, just like on a Raspberry Pi or a server. You can install standard tools: ssh (log into other computers), nmap (detailed network scans), python, mosquitto (MQTT) and many more. Optional — only if you're curious about the command line.",
                useWhen = listOf(
                    "You want to log into a Raspberry Pi / Klipper host from your phone.",
                    "You want to send or watch MQTT messages from your IoT devices.",
                    "You want to run small Python scripts on the go.",
                ),
                examples = listOf(
                    Example(
                        title = "First setup",
                        steps = listOf(
                            "Open Termux and wait for the first setup to finish.",
                            "Type: pkg update   (press Enter, answer Y to questions)",
                            "Type: pkg install openssh nmap mosquitto python",
                        ),
                    ),
                    Example(
                        title = "Log into a Raspberry Pi",
                        steps = listOf(
                            "Type: ssh pi@192.168.1.50   (use your Pi's user and IP)",
                            "Answer \"yes\" the first time, then enter the Pi's password.",
                            "You're now typing commands on the Pi. Type: exit to leave.",
                        ),
                    ),
                    Example(
                        title = "Watch your MQTT sensors",
                        steps = listOf(
                            "Type: mosquitto_sub -h 192.168.1.10 -t '#' -v",
                            "Replace the IP with your broker's. '#' means \"all topics\".",
                            "Every message your devices publish appears live. Press Ctrl+C (Volume Down + C) to stop.",
                        ),
                    ),
                ),
                tips = listOf(
                    "The extra-keys row above the keyboard has Ctrl, Tab and arrow keys. Volume Down acts as Ctrl.",
                    "Long-press the screen to paste.",
                ),
            ),
        ),
    )

    // ---------------------------------------------------------------- Car
    private val carIntro = listOf(
        "Almost every car, SUV and pickup has a diagnostic socket called the OBD-II port: in the US since 1996, in Europe since 2001 (diesels 2004), and in most other countries since the late 2000s. Mechanics plug their scanners into it. With a small Bluetooth adapter, this phone becomes that scanner.",
        "The port is usually under the dashboard on the driver's side, within arm's reach of the steering wheel. Look up from the footwell for a 16-pin trapezoid socket. In some cars it hides behind a small cover, near the fuse box or by the centre console: search \"OBD port location\" plus your model.",
        "Through it you can see what the car's computers see: engine and coolant temperature, speed, 12 V battery voltage, fuel use, the fault codes behind the \"check engine\" light and, on many hybrids and electric cars, the state of the big battery.",
        "Why this phone instead of the iPhone? The best OBD apps (and their brand-specific features) are Android-first, and you can leave this phone in the car as a dedicated car tool.",
        "Reading data is safe: it doesn't change anything in the car. Only the Advanced tools can change car settings.",
    )

    /**
     * These are walkthroughs for the car category, stored as Example values and passed to `car` as
     * its `guides`. Each title carries its own number ("1 ·" to "4 ·"), and nothing derives that
     * number from the list position. If you insert, remove or reorder an entry, you must renumber
     * the titles by hand. The steps also point at each other: guide 1 sends the reader to the
     * adapter "below", which is guide 2. Guides 3 and 4 walk through the settings of the first
     * entry in `carTools`. This list is private and is only read when `car` is built, so it must
     * stay declared above `car`.
     */
    private val carGuides = listOf(
        Example(
            title = "1 · A warning light came on: stop now, or book a service?",
            steps = listOf(
                "The colour tells you most of it. RED means stop as soon as it's safe and turn the engine off: oil pressure (an oil can), engine temperature (a thermometer in waves), brakes (a circle with \"!\" or BRAKE), charging (a battery).",
                "Red airbag or seat-belt lights don't mean stop, but the airbags may not work: get it checked soon.",
                "AMBER/ORANGE means get it checked soon, you can keep driving carefully: steady check engine, tyre pressure (a horseshoe with \"!\"), ABS, traction control.",
                "A FLASHING check engine light is the exception: the engine is misfiring and can damage the catalytic converter. Slow down, avoid hard acceleration and get it checked today.",
                "Tyre pressure light: check all four tyres (and the spare, if it's monitored) at the next station. The right pressure is on a sticker inside the driver's door.",
                "Green and blue lights only tell you something is on (lights, cruise control, eco mode).",
                "With an adapter (below), the fault code tells you exactly why, before you see a mechanic.",
            ),
        ),
        Example(
            title = "2 · Buy a good adapter",
            steps = listOf(
                "Best: OBDLink CX (Bluetooth LE). Fast, reliable, goes to sleep by itself so it doesn't drain the car battery, and also works with your iPhone.",
                "Also great: OBDLink MX+. A bit more expensive, same reliability, works with iPhone too.",
                "Budget: Vgate iCar Pro BLE. Works with Car Scanner on Android and iPhone.",
                "Avoid unbranded $5–10 \"ELM327 v1.5\" adapters: many are faulty clones that drop the connection or can't read brand-specific data.",
            ),
        ),
        Example(
            title = "3 · Connect it the first time",
            steps = listOf(
                "With the car off, plug the adapter into the OBD-II port. A light on it turns on.",
                "Turn the car on: engine running, or for a hybrid or electric car, until it shows READY.",
                "Open Car Scanner → Settings → Connection → choose Bluetooth LE (for CX / iCar Pro) and pick your adapter. Don't pair it in Android's Bluetooth settings: the app does it.",
                "Go back and tap Connect. After a few seconds you'll see live data.",
            ),
        ),
        Example(
            title = "4 · Tell the app which car it is",
            steps = listOf(
                "In Car Scanner → Settings → Car profile, choose your make → model → year → engine (petrol, diesel, hybrid or electric).",
                "This unlocks brand-specific sensors, such as the hybrid battery screens for Toyota, Lexus, Hyundai, Kia, Honda, Ford and more. Some need the one-time Pro upgrade.",
                "Make not listed? Choose the generic OBD-II profile: fault codes and the standard sensors still work on every car.",
            ),
        ),
    )

    /**
     * These are the car tools, ordered from Beginner to Advanced, and the first entry is the one
     * the guides above assume the reader uses. The `pkg` values are Android package names and are
     * kept exactly as written, including the mixed-case one. Some entries leave out `tips` or
     * `caution`, which compiles only because those Tool parameters have defaults. This val must be
     * declared before `car`, because Kotlin runs object initialisers in textual order. If it were
     * moved below, `car` would capture null here despite the non-null type.
     */
    private val carTools = listOf(
        Tool(
            pkg = "com.ovz.carscanner",
            name = "Car Scanner ELM OBD2",
            description = "Your all-in-one car scanner: start here",
            level = "Beginner",
            whatItDoes = "Connects to the adapter and shows your car's live data as gauges, reads and explains fault codes, and has brand-specific screens for many makes, including hybrid and electric battery data. The free version covers the basics; the Pro upgrade (one-time purchase) unlocks more data.",
            useWhen = listOf(
                "The \"check engine\" light came on and you want to know why before going to a mechanic.",
                "You want to check the 12 V battery, or the big battery of a hybrid or electric car.",
                "You're buying a used car and want to see whether codes were recently cleared.",
            ),
            examples = listOf(
                Example(
                    title = "The check engine light is on",
                    steps = listOf(
                        "Connect, then tap Diagnostic trouble codes (DTC) → Scan.",
                        "You get codes like P0420 with a short explanation. Tap one for more detail, then search the code plus your make and model online.",
                        "Steady light: get it checked soon. FLASHING light: a serious engine problem, drive gently and get it checked right away.",
                        "Only use \"Clear codes\" after the problem is fixed. Clearing doesn't fix anything; the light comes back, and it resets the car's self-tests (it can fail a vehicle inspection for a while).",
                    ),
                ),
                Example(
                    title = "Check the 12 V battery (the one that starts the car)",
                    steps = listOf(
                        "Look at the Control module voltage (or Battery voltage) gauge.",
                        "Engine running (or READY on a hybrid): about 13.5–14.7 V is normal, it's being charged.",
                        "Car off for a few hours: 12.4–12.7 V is healthy; under about 12.2 V the battery is weak and may leave you stranded.",
                        "Hybrids and electric cars need the 12 V battery too: if it's flat they won't turn on, even with the big battery full.",
                    ),
                ),
                Example(
                    title = "Check a hybrid or electric car's big battery",
                    steps = listOf(
                        "Car profile set to your exact model, car on (READY).",
                        "Open the hybrid / HV battery screen (Dashboard → choose the battery block or cell voltages).",
                        "The big battery is built from blocks or cells. In a healthy battery they all show nearly the same voltage; on hybrids, roughly within 0.3 V of each other.",
                        "One that's consistently much lower than the rest, especially when accelerating, is an early warning sign. Take a screenshot and show it to a hybrid specialist or the dealer.",
                    ),
                ),
                Example(
                    title = "Before buying a used car",
                    steps = listOf(
                        "Ask to plug in the adapter. Read the fault codes, including \"pending\" ones.",
                        "Open Readiness monitors: several \"not ready\" right after a long drive often means the codes were cleared recently to hide a problem.",
                        "Check the 12 V voltage and, for a hybrid or electric car, the battery blocks as above.",
                    ),
                ),
            ),
            tips = listOf(
                "Make your own dashboard: Dashboard → edit → add gauges such as coolant temperature, 12 V voltage and fuel economy (and battery charge on a hybrid).",
                "Normal coolant temperature once warm is around 85–105 °C depending on the car. On a hybrid it can drop a bit when the engine switches off for a while: that's normal.",
                "Fuel trims (STFT/LTFT) near 0% mean the engine is mixing air and fuel correctly. Values stuck above ±10% are worth a mechanic's look.",
            ),
            caution = listOf(
                "Don't use the phone while driving. Set up your dashboard while parked, mount the phone, then just glance, or let a passenger watch.",
                "Some cheap adapters keep draining the 12 V battery when the car is off. Unplug them if you won't drive for several days (the OBDLink CX sleeps on its own).",
            ),
        ),
        Tool(
            pkg = "OCTech.Mobile.Applications.OBDLink",
            name = "OBDLink",
            description = "Official app for OBDLink adapters",
            level = "Beginner",
            whatItDoes = "Made by the company behind the OBDLink CX/MX+ adapters. Simple live data, fault codes, trip logging and adapter firmware updates. Install it if you buy an OBDLink adapter: even if you use Car Scanner day to day, this is where adapter updates come from.",
            useWhen = listOf(
                "You bought an OBDLink adapter and want to update its firmware or check it works.",
                "You want a simple, reliable fault code reader.",
            ),
            examples = listOf(
                Example(
                    title = "Check the adapter works",
                    steps = listOf(
                        "Plug in the adapter and turn the car on.",
                        "Open OBDLink → Connect → choose your adapter.",
                        "It connects and shows basic gauges. If it asks to update firmware, accept and keep the car on until it finishes.",
                    ),
                ),
            ),
        ),
        Tool(
            pkg = "org.prowl.torquefree",
            name = "Torque Lite",
            description = "Custom gauges and trip logging for tinkerers",
            level = "Intermediate",
            whatItDoes = "One of the oldest OBD apps. Its strength is flexibility: build screens with any mix of gauges and graphs, and log a drive to a CSV file you can open on a computer. The paid Torque Pro adds custom sensor definitions (\"extended PIDs\") for brand-specific data.",
            useWhen = listOf(
                "You want to record a drive and analyse it in a spreadsheet (fuel use, temperatures, or how often a hybrid's engine runs).",
                "You like building your own instrument panels.",
            ),
            examples = listOf(
                Example(
                    title = "Log a drive to a file",
                    steps = listOf(
                        "Settings → Data Logging & Upload → choose which sensors to log.",
                        "Start a log before driving; stop it when you arrive.",
                        "The CSV file is saved on the phone (in the torqueLogs folder). Send it to your iPhone or computer and open it in Excel or Numbers.",
                    ),
                ),
            ),
            tips = listOf("For a beginner Car Scanner is easier; Torque is for when you want to dig deeper."),
        ),
        Tool(
            pkg = "com.prizmos.carista",
            name = "Carista",
            description = "Change hidden car settings (customisation)",
            level = "Advanced",
            whatItDoes = "Unlike the other apps, Carista can CHANGE settings in the car's computers: for example how the doors auto-lock and unlock, light timings, or chimes. It supports a list of brands (among them Toyota, Lexus, VW, Audi, BMW, Mercedes and others), works best with Carista's own adapter, and the customisation features need a subscription.",
            useWhen = listOf(
                "A factory behaviour annoys you and you'd like to change it without a dealer visit.",
            ),
            examples = listOf(
                Example(
                    title = "See what's possible before paying",
                    steps = listOf(
                        "Install the app (free) and connect with a compatible adapter.",
                        "Let it scan the car. It lists which options your exact model supports.",
                        "Only subscribe if the options you care about are listed.",
                    ),
                ),
            ),
            caution = listOf(
                "This writes to the car's computers. Change one setting at a time, write down the original value, and keep the car on with a healthy 12 V battery while it works.",
                "Some dealers may question warranty claims related to modified settings. Carista lets you restore the original values: do that before a dealer visit if unsure.",
            ),
        ),
    )

    /**
     * The car category is built differently from `nfc` and `network`. Its content comes from the
     * private lists `carIntro`, `carTools` and `carGuides` rather than being written inline, and
     * it is the only category that passes `guides`. The icon is written as an escaped string,
     * while the other two categories use literal emoji. Both are ordinary Kotlin string literals.
     */
    val car = Category(
        id = "car",
        icon = "\uD83D\uDE99", // 🚙
        name = "Car",
        tagline = "Warning lights, fault codes and battery health, for any car or SUV",
        blurb = carIntro,
        tools = carTools,
        guides = carGuides,
    )

    /**
     * This list holds the three categories in a fixed order: NFC, network, car. Because it reads
     * `nfc`, `network` and `car` during object initialisation, it must stay below all three
     * declarations. A new Category shows up in this list only when it is added here. The id
     * strings "nfc", "network" and "car" are distinct, but nothing in this object checks that ids
     * are unique.
     */
    val categories = listOf(nfc, network, car)

    // ------------------------------------------------------------- Glossary
    val glossary = listOf(
        // NFC
        Term("NFC", "Near Field Communication. A very short-range (1–4 cm) radio used for contactless payment, tags and pairing."),
        Term("RFID", "Radio-frequency identification. The broad family NFC belongs to. Some RFID (like warehouse or animal tags) uses other frequencies phones can't read."),
        Term("Tag", "A small chip + antenna (sticker, fob, card) with no battery. The phone powers it while reading."),
        Term("NDEF", "The standard format for storing things like links, text or Wi-Fi details on a tag so any phone understands them."),
        Term("NTAG213 / 215 / 216", "The most common blank sticker chips. Same thing, different memory: about 140, 500 and 880 bytes."),
        Term("UID", "The tag's serial number, set at the factory."),
        Term("Lock", "Making a tag permanently read-only. Can't be undone."),
        // Wi-Fi
        Term("Wi-Fi network / SSID", "The SSID is the network's name — what you see in the Wi-Fi list."),
        Term("2.4 GHz vs 5 GHz", "Two Wi-Fi bands. 2.4 GHz reaches further and goes through walls better; 5 GHz is faster but shorter range. ESP32 and most IoT use 2.4 GHz."),
        Term("Channel", "A slice of the Wi-Fi band. Networks on the same or overlapping channels slow each other down. On 2.4 GHz, use 1, 6 or 11."),
        Term("dBm / signal strength", "How strong a Wi-Fi signal is, as a negative number. -50 is strong, -70 is OK, -80 is weak."),
        Term("Router", "The box that creates your Wi-Fi and connects your home to the internet."),
        // Network
        Term("IP address", "A device's address on the network, like 192.168.1.42. Needed to open a device's web page or connect to it."),
        Term("DHCP", "The router's system for handing out IP addresses automatically. A \"DHCP reservation\" makes a device always get the same IP."),
        Term("MAC address", "A device's hardware ID on the network (like a1:b2:c3:…). Useful for recognising a device in lists."),
        Term("LAN", "Local Area Network — your home network, as opposed to the internet."),
        Term("Ping", "A tiny \"are you there?\" message. The reply time (ms) tells you how responsive a device is."),
        Term("Latency (ms)", "Delay, in milliseconds. Lower is better."),
        Term("Port", "A numbered \"door\" on a device for a specific service: 80 web, 22 SSH, 1883 MQTT."),
        Term("DNS", "The internet's phone book: turns names like google.com into IP addresses."),
        Term("MQTT", "A lightweight messaging system popular in IoT. Devices publish messages to a \"broker\"; others subscribe to them."),
        Term("SSH", "Secure Shell. A safe way to log into another computer's command line over the network."),
        Term("Mbps", "Megabits per second — internet speed. Divide by 8 for megabytes per second."),
        // Car / OBD
        Term("OBD-II", "On-Board Diagnostics. The standard diagnostic socket and language every modern car uses to report its sensors and faults."),
        Term("OBD adapter / ELM327", "The small plug that goes into the OBD-II port and talks to the phone over Bluetooth. ELM327 is the command language most adapters speak."),
        Term("DTC (fault code)", "Diagnostic Trouble Code, like P0420. Stored when the car detects a problem; often what turns on the check engine light."),
        Term("Check engine light", "The orange engine-shaped warning. Steady = get it checked soon. Flashing = serious, drive gently and get it checked now."),
        Term("PID", "Parameter ID: the number for one sensor value (speed, coolant temperature…). \"Extended PIDs\" are brand-specific extras, like a hybrid's battery data."),
        Term("Readiness monitors", "Self-tests the car runs while driving. Clearing codes resets them, which can fail an emissions inspection until they complete again."),
        Term("HV battery", "The big high-voltage battery of a hybrid or electric car, which powers the electric motors. Built from blocks or cells whose voltages should stay close to each other."),
        Term("12 V battery", "The ordinary car battery that starts the engine and powers the electronics. Hybrids and electric cars have one too, to wake up the system: if it's flat, they won't turn on."),
        Term("READY mode", "On most hybrids and electric cars, the READY light means the car is on and can drive, even if it's silent."),
        // Link
        Term("Defender Link", "The small server inside Defender that lets your iPhone use this phone: status, network check, NFC, Eyes, Ears, Record, Ring and Send. Only answers on your home network or Tailscale, and only with your key."),
        Term("Shortcut (iOS)", "An automation in the iPhone's Shortcuts app. Run it from the app, Siri (\"Hey Siri, Defender Status\"), the Action button, a widget or the share sheet."),
        Term("Tailscale", "A private, encrypted network between your own devices. It gives this phone a fixed 100.x address your iPhone can reach from anywhere, without exposing anything to the internet."),
        Term("ntfy", "A free push-notification service. Defender sends alerts to your private ntfy topic and the ntfy app on the iPhone shows them."),
        Term("Key (Link)", "A long secret built into your shortcuts. Without it, Defender Link refuses requests. Making a new key means reinstalling the shortcuts."),
        Term("Fuel trim (STFT / LTFT)", "How much the engine computer is correcting the fuel mixture. Close to 0% is ideal."),
    )
}
