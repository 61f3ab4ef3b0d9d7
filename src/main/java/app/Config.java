/*
 * Holds every player-facing text as static tables of StringBuffer, looked up as table[language] or
 * table[language][item]. Each table has exactly five language rows in the same order, and the item
 * order within a row is fixed because other code indexes items by position. Adding a language
 * means adding a row to every table, and adding an item means adding it to every row. The buffers
 * are mutable and shared: final fixes only the array references, so an edit to a buffer, including
 * one reached through levelMessages, is seen by every later reader. Every text uses only lowercase
 * letters, digits and characters found in the two arrays that BreakQuestMIDlet passes to
 * TextRenderer.setResources.
 */
package app;

/** Texts of the menus, help, loading, game and high score screens; [language] is GameSettings.language (0 English, 1 Español, 2 Français, 3 Deutsch, 4 Italiano). */
public final class Config {
	/** Main menu: continue, new game, random level, credits, quit (also the soft key of ErrorAppState). */
	public static final StringBuffer[][] menuLabels = {
		{ new StringBuffer("continue"), new StringBuffer("new game"), new StringBuffer("random level"), new StringBuffer("credits"), new StringBuffer("quit") },
		{ new StringBuffer("continuar"), new StringBuffer("nueva partida"), new StringBuffer("nivel al azar"), new StringBuffer("créditos"), new StringBuffer("salir") },
		{ new StringBuffer("continuer"), new StringBuffer("nouvelle partie"), new StringBuffer("niveau au hasard"), new StringBuffer("crédits"), new StringBuffer("quitter") },
		{ new StringBuffer("fortsetzen"), new StringBuffer("neues spiel"), new StringBuffer("zufallslevel"), new StringBuffer("credits"), new StringBuffer("beenden") },
		{ new StringBuffer("continua"), new StringBuffer("nuova partita"), new StringBuffer("livello a caso"), new StringBuffer("crediti"), new StringBuffer("esci") }
	};

	/** Main menu item and title of the high score table. */
	public static final StringBuffer[] highScoresLabel = {
		new StringBuffer("high scores"), new StringBuffer("puntuaciones"), new StringBuffer("records"), new StringBuffer("bestenliste"), new StringBuffer("record")
	};

	/** Main menu item and title of the settings. */
	public static final StringBuffer[] settingsLabel = {
		new StringBuffer("settings"), new StringBuffer("opciones"), new StringBuffer("options"), new StringBuffer("einstellungen"), new StringBuffer("opzioni")
	};

	/** Main menu item that opens the help. */
	public static final StringBuffer[] helpLabel = {
		new StringBuffer("help"), new StringBuffer("ayuda"), new StringBuffer("aide"), new StringBuffer("hilfe"), new StringBuffer("aiuto")
	};

	/** Left soft key of the main menu and of the level choice. */
	public static final StringBuffer[] selectLabel = {
		new StringBuffer("select"), new StringBuffer("elegir"), new StringBuffer("choisir"), new StringBuffer("wählen"), new StringBuffer("scegli")
	};

	/** Back soft key of the help, settings, high score and credits screens. */
	public static final StringBuffer[] backLabel = {
		new StringBuffer("back"), new StringBuffer("atrás"), new StringBuffer("retour"), new StringBuffer("zurück"), new StringBuffer("indietro")
	};

	/** Settings: difficulty, mirrored layout, music volume, reset high scores. */
	public static final StringBuffer[][] settingsItems = {
		{ new StringBuffer("difficulty"), new StringBuffer("mirrored layout"), new StringBuffer("music volume"), new StringBuffer("reset high scores") },
		{ new StringBuffer("dificultad"), new StringBuffer("pantalla invertida"), new StringBuffer("volumen música"), new StringBuffer("borrar puntuaciones") },
		{ new StringBuffer("difficulté"), new StringBuffer("écran inversé"), new StringBuffer("volume musique"), new StringBuffer("effacer les records") },
		{ new StringBuffer("schwierigkeit"), new StringBuffer("gespiegelt"), new StringBuffer("musiklautstärke"), new StringBuffer("rekorde löschen") },
		{ new StringBuffer("difficoltà"), new StringBuffer("schermo invertito"), new StringBuffer("volume musica"), new StringBuffer("cancella record") }
	};

	/** Settings: the three difficulties. */
	public static final StringBuffer[][] difficultyNames = {
		{ new StringBuffer("easy"), new StringBuffer("normal"), new StringBuffer("hard") },
		{ new StringBuffer("fácil"), new StringBuffer("normal"), new StringBuffer("difícil") },
		{ new StringBuffer("facile"), new StringBuffer("normal"), new StringBuffer("difficile") },
		{ new StringBuffer("leicht"), new StringBuffer("normal"), new StringBuffer("schwer") },
		{ new StringBuffer("facile"), new StringBuffer("normale"), new StringBuffer("difficile") }
	};

	/** Settings: off, on. */
	public static final StringBuffer[][] onOffLabels = {
		{ new StringBuffer("off"), new StringBuffer("on") },
		{ new StringBuffer("no"), new StringBuffer("sí") },
		{ new StringBuffer("non"), new StringBuffer("oui") },
		{ new StringBuffer("aus"), new StringBuffer("an") },
		{ new StringBuffer("no"), new StringBuffer("sì") }
	};

	/** Level choice: title; levelDescriptions is its right soft key (back). */
	public static final StringBuffer[] levelNames = {
		new StringBuffer("choose a level"), new StringBuffer("elige un nivel"), new StringBuffer("choisissez un niveau"), new StringBuffer("level wählen"), new StringBuffer("scegli un livello")
	};

	/**
	 * Holds the same five words as backLabel, but each is a separate buffer. Editing one table
	 * leaves the other unchanged, and a reference comparison between an entry here and the
	 * matching backLabel entry is false.
	 */
	public static final StringBuffer[] levelDescriptions = {
		new StringBuffer("back"), new StringBuffer("atrás"), new StringBuffer("retour"), new StringBuffer("zurück"), new StringBuffer("indietro")
	};

	/** Loading screen; levelText ends in two digits that LevelLoadingState overwrites with the level number. */
	public static final StringBuffer[] loadingText = {
		new StringBuffer("loading"), new StringBuffer("cargando"), new StringBuffer("chargement"), new StringBuffer("lädt"), new StringBuffer("caricamento")
	};

	/**
	 * Each entry must end in exactly two digit characters, at length()-2 and length()-1. For
	 * "nivel 00" (length 8) these are indices 6 and 7, and for "livello 00" (length 10) they are 8
	 * and 9. The buffer is rewritten in place and shared, so the last level number written stays
	 * in it until the next write. If a translation drops the zeros or adds text after them, the
	 * overwrite lands on its words instead.
	 */
	public static final StringBuffer[] levelText = {
		new StringBuffer("level 00"), new StringBuffer("nivel 00"), new StringBuffer("niveau 00"), new StringBuffer("level 00"), new StringBuffer("livello 00")
	};

	/** Game: blinks while the game waits after a saved game is resumed or the music is turned on. */
	public static final StringBuffer[] titles = {
		new StringBuffer("get ready!"), new StringBuffer("¡prepárate!"), new StringBuffer("préparez-vous!"), new StringBuffer("mach dich bereit!"), new StringBuffer("preparati!")
	};

	/** Game paused (pausing saves the game): the two lines. */
	public static final StringBuffer[] subtitles = {
		new StringBuffer("paused, game saved"), new StringBuffer("pausa, partida guardada"), new StringBuffer("pause, partie sauvée"), new StringBuffer("pause, spiel gespeichert"), new StringBuffer("pausa, partita salvata")
	};

	/**
	 * This is the second of the two pause lines and pairs with subtitles by language index. The
	 * '#' is not in languageCharacters; it comes from the extra character array that
	 * BreakQuestMIDlet passes to TextRenderer.setResources, as does the '*' in descriptionText.
	 */
	public static final StringBuffer[] footers = {
		new StringBuffer("press # to continue"), new StringBuffer("pulsa # para seguir"), new StringBuffer("appuyez sur # pour jouer"), new StringBuffer("weiter mit #"), new StringBuffer("premi # per continuare")
	};

	/** Game: all blocks cleared. */
	public static final StringBuffer[] startMessages = {
		new StringBuffer("level complete!"), new StringBuffer("¡nivel superado!"), new StringBuffer("niveau terminé!"), new StringBuffer("level geschafft!"), new StringBuffer("livello completato!")
	};

	/** Game: the note shown when a power-up is caught, by its type. */
	public static final StringBuffer[][] descriptions = {
		// English
		{ new StringBuffer("drunk paddle"), new StringBuffer("crazy balls"), new StringBuffer("fast paddle"), new StringBuffer("slow paddle"),
			new StringBuffer("frozen paddle"), new StringBuffer("no bumper"), new StringBuffer("slippery paddle"), new StringBuffer("+1 star"),
			new StringBuffer("+2 stars"), new StringBuffer("-1 star"), new StringBuffer("-2 stars"), new StringBuffer("-4 stars"),
			new StringBuffer("laser"), new StringBuffer("blaster"), new StringBuffer("needle"), new StringBuffer("rocket"),
			new StringBuffer("cannon"), new StringBuffer("mortar"), new StringBuffer("super mortar"), new StringBuffer("short arms"),
			new StringBuffer("long arms"), new StringBuffer("small paddle"), new StringBuffer("big paddle"), new StringBuffer("flatter bumper"),
			new StringBuffer("rounder bumper"), new StringBuffer("flattest bumper"), new StringBuffer("roundest bumper"), new StringBuffer("straight bumper"),
			new StringBuffer("small balls"), new StringBuffer("big balls"), new StringBuffer("fire balls"), new StringBuffer("triple ball"),
			new StringBuffer("slow balls"), new StringBuffer("fast balls"), new StringBuffer("ghost ball"), new StringBuffer("shield"),
			new StringBuffer("catch"), new StringBuffer("no catch"), new StringBuffer("teleport"), new StringBuffer("extra ball"),
			new StringBuffer("mirror") },
		// Español
		{ new StringBuffer("pala borracha"), new StringBuffer("bolas locas"), new StringBuffer("pala rápida"), new StringBuffer("pala lenta"),
			new StringBuffer("pala congelada"), new StringBuffer("sin arco"), new StringBuffer("pala resbaladiza"), new StringBuffer("+1 estrella"),
			new StringBuffer("+2 estrellas"), new StringBuffer("-1 estrella"), new StringBuffer("-2 estrellas"), new StringBuffer("-4 estrellas"),
			new StringBuffer("láser"), new StringBuffer("bláster"), new StringBuffer("aguja"), new StringBuffer("cohete"),
			new StringBuffer("cañón"), new StringBuffer("mortero"), new StringBuffer("supermortero"), new StringBuffer("brazos cortos"),
			new StringBuffer("brazos largos"), new StringBuffer("pala pequeña"), new StringBuffer("pala grande"), new StringBuffer("arco más plano"),
			new StringBuffer("arco más curvo"), new StringBuffer("arco muy plano"), new StringBuffer("arco muy curvo"), new StringBuffer("arco recto"),
			new StringBuffer("bolas pequeñas"), new StringBuffer("bolas grandes"), new StringBuffer("bolas de fuego"), new StringBuffer("bola triple"),
			new StringBuffer("bolas lentas"), new StringBuffer("bolas rápidas"), new StringBuffer("bola fantasma"), new StringBuffer("escudo"),
			new StringBuffer("atrapar"), new StringBuffer("sin atrapar"), new StringBuffer("teletransporte"), new StringBuffer("bola extra"),
			new StringBuffer("espejo") },
		// Français
		{ new StringBuffer("raquette ivre"), new StringBuffer("balles folles"), new StringBuffer("raquette rapide"), new StringBuffer("raquette lente"),
			new StringBuffer("raquette gelée"), new StringBuffer("sans arc"), new StringBuffer("raquette glissante"), new StringBuffer("+1 étoile"),
			new StringBuffer("+2 étoiles"), new StringBuffer("-1 étoile"), new StringBuffer("-2 étoiles"), new StringBuffer("-4 étoiles"),
			new StringBuffer("laser"), new StringBuffer("blaster"), new StringBuffer("aiguille"), new StringBuffer("roquette"),
			new StringBuffer("canon"), new StringBuffer("mortier"), new StringBuffer("super mortier"), new StringBuffer("bras courts"),
			new StringBuffer("bras longs"), new StringBuffer("petite raquette"), new StringBuffer("grande raquette"), new StringBuffer("arc plus plat"),
			new StringBuffer("arc plus rond"), new StringBuffer("arc très plat"), new StringBuffer("arc très rond"), new StringBuffer("arc droit"),
			new StringBuffer("petites balles"), new StringBuffer("grosses balles"), new StringBuffer("balles de feu"), new StringBuffer("balle triple"),
			new StringBuffer("balles lentes"), new StringBuffer("balles rapides"), new StringBuffer("balle fantôme"), new StringBuffer("bouclier"),
			new StringBuffer("attrape"), new StringBuffer("sans attrape"), new StringBuffer("téléport"), new StringBuffer("balle en plus"),
			new StringBuffer("miroir") },
		// Deutsch
		{ new StringBuffer("schwindel"), new StringBuffer("verrückte bälle"), new StringBuffer("schneller schläger"), new StringBuffer("langsamer schläger"),
			new StringBuffer("eingefroren"), new StringBuffer("ohne bogen"), new StringBuffer("rutschiger schläger"), new StringBuffer("+1 stern"),
			new StringBuffer("+2 sterne"), new StringBuffer("-1 stern"), new StringBuffer("-2 sterne"), new StringBuffer("-4 sterne"),
			new StringBuffer("laser"), new StringBuffer("blaster"), new StringBuffer("nadel"), new StringBuffer("rakete"),
			new StringBuffer("kanone"), new StringBuffer("mörser"), new StringBuffer("supermörser"), new StringBuffer("kurze arme"),
			new StringBuffer("lange arme"), new StringBuffer("kleiner schläger"), new StringBuffer("großer schläger"), new StringBuffer("flacherer bogen"),
			new StringBuffer("runderer bogen"), new StringBuffer("flachster bogen"), new StringBuffer("rundester bogen"), new StringBuffer("gerader bogen"),
			new StringBuffer("kleine bälle"), new StringBuffer("große bälle"), new StringBuffer("feuerbälle"), new StringBuffer("dreifachball"),
			new StringBuffer("langsame bälle"), new StringBuffer("schnelle bälle"), new StringBuffer("geisterball"), new StringBuffer("schild"),
			new StringBuffer("fangen"), new StringBuffer("kein fangen"), new StringBuffer("teleport"), new StringBuffer("extraball"),
			new StringBuffer("spiegel") },
		// Italiano
		{ new StringBuffer("racchetta ubriaca"), new StringBuffer("palle pazze"), new StringBuffer("racchetta veloce"), new StringBuffer("racchetta lenta"),
			new StringBuffer("racchetta gelata"), new StringBuffer("senza arco"), new StringBuffer("racchetta scivolosa"), new StringBuffer("+1 stella"),
			new StringBuffer("+2 stelle"), new StringBuffer("-1 stella"), new StringBuffer("-2 stelle"), new StringBuffer("-4 stelle"),
			new StringBuffer("laser"), new StringBuffer("blaster"), new StringBuffer("ago"), new StringBuffer("razzo"),
			new StringBuffer("cannone"), new StringBuffer("mortaio"), new StringBuffer("supermortaio"), new StringBuffer("braccia corte"),
			new StringBuffer("braccia lunghe"), new StringBuffer("racchetta piccola"), new StringBuffer("racchetta grande"), new StringBuffer("arco più piatto"),
			new StringBuffer("arco più curvo"), new StringBuffer("arco piattissimo"), new StringBuffer("arco curvissimo"), new StringBuffer("arco dritto"),
			new StringBuffer("palle piccole"), new StringBuffer("palle grandi"), new StringBuffer("palle di fuoco"), new StringBuffer("palla tripla"),
			new StringBuffer("palle lente"), new StringBuffer("palle veloci"), new StringBuffer("palla fantasma"), new StringBuffer("scudo"),
			new StringBuffer("presa"), new StringBuffer("niente presa"), new StringBuffer("teletrasporto"), new StringBuffer("palla extra"),
			new StringBuffer("specchio") }
	};

	/** Game: the note that gets the second line bannerMessages (the catch power-up, 36); Board compares it by reference. */
	public static final StringBuffer[] levelMessages = {
		descriptions[0][36], descriptions[1][36], descriptions[2][36], descriptions[3][36], descriptions[4][36]
	};

	/**
	 * Pairs with levelMessages by language index: the entry for language n goes with
	 * levelMessages[n]. Each entry repeats the tail of powerupDescriptions[n][36], the help line
	 * for the same catch power-up; for English that is "catch: the bumper holds the ball, fire
	 * lets it go". A wording change to one should be matched in the other.
	 */
	public static final StringBuffer[] bannerMessages = {
		new StringBuffer("fire lets it go"), new StringBuffer("fuego la suelta"), new StringBuffer("feu la lâche"), new StringBuffer("feuer lässt los"), new StringBuffer("fuoco la lancia")
	};

	/** Help: screen title and the titles of its two pages. */
	public static final StringBuffer[] menuTitle = {
		new StringBuffer("help"), new StringBuffer("ayuda"), new StringBuffer("aide"), new StringBuffer("hilfe"), new StringBuffer("aiuto")
	};

	/**
	 * Indexed [language][page]. Page 0 titles descriptionText and page 1 titles
	 * powerupDescriptions, so the help has two pages per language. Adding a page needs a third
	 * column in every row plus a text table of its own. menuTitle above holds the same words as
	 * helpLabel, but in separate buffers.
	 */
	public static final StringBuffer[][] pageTitles = {
		{ new StringBuffer("how to play"), new StringBuffer("power-ups") },
		{ new StringBuffer("cómo jugar"), new StringBuffer("potenciadores") },
		{ new StringBuffer("comment jouer"), new StringBuffer("bonus") },
		{ new StringBuffer("spielanleitung"), new StringBuffer("extras") },
		{ new StringBuffer("come giocare"), new StringBuffer("potenziamenti") }
	};

	/** Help, first page: the keys and the goal. */
	public static final StringBuffer[] descriptionText = {
		new StringBuffer("up and down move the paddle. fire (return) launches the ball and uses your weapon. the arrow towards the paddle pulls the balls to it for a moment. 0 launches the spare ball. # pauses, * turns the music on or off, the soft keys (f1, f2) save the game and go back to the menu. clear all blocks to finish the level. five stars give an extra ball."),
		new StringBuffer("arriba y abajo mueven la pala. fuego (return) lanza la bola y usa tu arma. la flecha hacia la pala atrae las bolas un momento. 0 lanza la bola de reserva. # pausa, * activa o quita la música, las teclas de función (f1, f2) guardan la partida y vuelven al menú. rompe todos los bloques para superar el nivel. cinco estrellas dan una bola extra."),
		new StringBuffer("haut et bas déplacent la raquette. feu (entrée) lance la balle et utilise votre arme. la flèche vers la raquette attire les balles un instant. 0 lance la balle de réserve. # pause, * coupe ou remet la musique, les touches f1 et f2 sauvegardent et reviennent au menu. cassez tous les blocs pour finir le niveau. cinq étoiles donnent une balle en plus."),
		new StringBuffer("auf und ab bewegen den schläger. feuer (return) startet den ball und nutzt deine waffe. der pfeil zum schläger zieht die bälle kurz zu ihm. 0 startet den ersatzball. # pause, * musik an oder aus, die softkeys (f1, f2) speichern und gehen zum menü. zerstöre alle steine, um das level zu schaffen. fünf sterne geben einen extraball."),
		new StringBuffer("su e giù muovono la racchetta. fuoco (invio) lancia la palla e usa la tua arma. la freccia verso la racchetta attira le palle per un attimo. 0 lancia la palla di riserva. # pausa, * accende o spegne la musica, i tasti f1 e f2 salvano e tornano al menu. rompi tutti i blocchi per finire il livello. cinque stelle danno una palla in più.")
	};

	/** Help, second page: each power-up in at most three lines, next to its icon. */
	public static final StringBuffer[][] powerupDescriptions = {
		// English
		{ new StringBuffer("drunk paddle: it wobbles and its keys swap"), new StringBuffer("crazy balls: the balls swerve at random"),
			new StringBuffer("fast paddle: the paddle moves faster"), new StringBuffer("slow paddle: the paddle moves slower"),
			new StringBuffer("frozen paddle: the paddle shakes and can't move"), new StringBuffer("no bumper: the bumper is gone for a while"),
			new StringBuffer("slippery paddle: it slides on when you let go"), new StringBuffer("+1 star: five stars give an extra ball"),
			new StringBuffer("+2 stars: five stars give an extra ball"), new StringBuffer("-1 star: you lose a star"),
			new StringBuffer("-2 stars: you lose two stars"), new StringBuffer("-4 stars: you lose four stars"),
			new StringBuffer("laser: fire shoots a laser"), new StringBuffer("blaster: fire shoots a blast"),
			new StringBuffer("needle: fire shoots a thin needle"), new StringBuffer("rocket: fire shoots a rocket that bursts into four"),
			new StringBuffer("cannon: fire shoots a cannonball"), new StringBuffer("mortar: balls that touch the bumper carry a bomb"),
			new StringBuffer("super mortar: the bomb flies through hard blocks"), new StringBuffer("short arms: a wider bumper, closer in"),
			new StringBuffer("long arms: a narrower bumper, further out"), new StringBuffer("small paddle: the paddle gets narrower"),
			new StringBuffer("big paddle: the paddle gets wider"), new StringBuffer("flatter bumper: balls bounce straighter"),
			new StringBuffer("rounder bumper: balls bounce out wider"), new StringBuffer("flattest bumper: the least curve"),
			new StringBuffer("roundest bumper: the most curve"), new StringBuffer("straight bumper: no curve at all"),
			new StringBuffer("small balls: the balls shrink"), new StringBuffer("big balls: the balls grow"),
			new StringBuffer("fire balls: the balls hit twice as hard"), new StringBuffer("triple ball: a ball splits into three"),
			new StringBuffer("slow balls: the balls slow down"), new StringBuffer("fast balls: the balls speed up"),
			new StringBuffer("ghost ball: a ghost follows one of your balls"), new StringBuffer("shield: five blocks guard your edge"),
			new StringBuffer("catch: the bumper holds the ball, fire lets it go"), new StringBuffer("no catch: the bumper stops holding balls"),
			new StringBuffer("teleport: the paddle jumps to the other side"), new StringBuffer("extra ball: one more ball"),
			new StringBuffer("mirror: the playfield flips over") },
		// Español
		{ new StringBuffer("pala borracha: tiembla y cambia sus teclas"), new StringBuffer("bolas locas: las bolas se desvían al azar"),
			new StringBuffer("pala rápida: la pala se mueve más rápido"), new StringBuffer("pala lenta: la pala se mueve más despacio"),
			new StringBuffer("pala congelada: la pala tiembla y no se mueve"), new StringBuffer("sin arco: el arco desaparece un rato"),
			new StringBuffer("pala resbaladiza: se desliza al soltar la tecla"), new StringBuffer("+1 estrella: cinco estrellas dan una bola extra"),
			new StringBuffer("+2 estrellas: cinco estrellas dan una bola extra"), new StringBuffer("-1 estrella: pierdes una estrella"),
			new StringBuffer("-2 estrellas: pierdes dos estrellas"), new StringBuffer("-4 estrellas: pierdes cuatro estrellas"),
			new StringBuffer("láser: fuego dispara un láser"), new StringBuffer("bláster: fuego dispara una ráfaga"),
			new StringBuffer("aguja: fuego dispara una aguja fina"), new StringBuffer("cohete: fuego dispara un cohete que estalla en cuatro"),
			new StringBuffer("cañón: fuego dispara una bala de cañón"), new StringBuffer("mortero: las bolas que tocan el arco llevan una bomba"),
			new StringBuffer("supermortero: la bomba cruza los bloques duros"), new StringBuffer("brazos cortos: arco más ancho y más cerca"),
			new StringBuffer("brazos largos: arco más estrecho y más lejos"), new StringBuffer("pala pequeña: la pala se estrecha"),
			new StringBuffer("pala grande: la pala se ensancha"), new StringBuffer("arco más plano: las bolas rebotan más rectas"),
			new StringBuffer("arco más curvo: las bolas rebotan más abiertas"), new StringBuffer("arco muy plano: la menor curva posible"),
			new StringBuffer("arco muy curvo: la mayor curva posible"), new StringBuffer("arco recto: sin ninguna curva"),
			new StringBuffer("bolas pequeñas: las bolas encogen"), new StringBuffer("bolas grandes: las bolas crecen"),
			new StringBuffer("bolas de fuego: las bolas golpean el doble"), new StringBuffer("bola triple: una bola se divide en tres"),
			new StringBuffer("bolas lentas: las bolas frenan"), new StringBuffer("bolas rápidas: las bolas aceleran"),
			new StringBuffer("bola fantasma: un fantasma sigue a una de tus bolas"), new StringBuffer("escudo: cinco bloques protegen tu borde"),
			new StringBuffer("atrapar: el arco sujeta la bola, fuego la suelta"), new StringBuffer("sin atrapar: el arco deja de sujetar bolas"),
			new StringBuffer("teletransporte: la pala salta al otro lado"), new StringBuffer("bola extra: una bola más"),
			new StringBuffer("espejo: la pantalla se invierte") },
		// Français
		{ new StringBuffer("raquette ivre: elle tremble et ses touches s'inversent"), new StringBuffer("balles folles: les balles dévient au hasard"),
			new StringBuffer("raquette rapide: elle va plus vite"), new StringBuffer("raquette lente: elle va plus lentement"),
			new StringBuffer("raquette gelée: elle tremble et ne bouge plus"), new StringBuffer("sans arc: l'arc disparaît un moment"),
			new StringBuffer("raquette glissante: elle glisse quand on lâche"), new StringBuffer("+1 étoile: cinq étoiles donnent une balle en plus"),
			new StringBuffer("+2 étoiles: cinq étoiles donnent une balle en plus"), new StringBuffer("-1 étoile: vous perdez une étoile"),
			new StringBuffer("-2 étoiles: vous perdez deux étoiles"), new StringBuffer("-4 étoiles: vous perdez quatre étoiles"),
			new StringBuffer("laser: feu tire un laser"), new StringBuffer("blaster: feu tire une rafale"),
			new StringBuffer("aiguille: feu tire une fine aiguille"), new StringBuffer("roquette: feu tire une roquette qui éclate en quatre"),
			new StringBuffer("canon: feu tire un boulet de canon"), new StringBuffer("mortier: les balles qui touchent l'arc portent une bombe"),
			new StringBuffer("super mortier: la bombe traverse les blocs durs"), new StringBuffer("bras courts: arc plus large et plus proche"),
			new StringBuffer("bras longs: arc plus étroit et plus loin"), new StringBuffer("petite raquette: la raquette rétrécit"),
			new StringBuffer("grande raquette: la raquette s'élargit"), new StringBuffer("arc plus plat: les balles rebondissent plus droit"),
			new StringBuffer("arc plus rond: les balles rebondissent plus large"), new StringBuffer("arc très plat: la plus faible courbe"),
			new StringBuffer("arc très rond: la plus forte courbe"), new StringBuffer("arc droit: plus aucune courbe"),
			new StringBuffer("petites balles: les balles rétrécissent"), new StringBuffer("grosses balles: les balles grossissent"),
			new StringBuffer("balles de feu: les balles frappent deux fois plus fort"), new StringBuffer("balle triple: une balle se divise en trois"),
			new StringBuffer("balles lentes: les balles ralentissent"), new StringBuffer("balles rapides: les balles accélèrent"),
			new StringBuffer("balle fantôme: un fantôme suit une de vos balles"), new StringBuffer("bouclier: cinq blocs gardent votre bord"),
			new StringBuffer("attrape: l'arc retient la balle, feu la lâche"), new StringBuffer("sans attrape: l'arc ne retient plus les balles"),
			new StringBuffer("téléport: la raquette saute de l'autre côté"), new StringBuffer("balle en plus: une balle de plus"),
			new StringBuffer("miroir: l'écran se retourne") },
		// Deutsch
		{ new StringBuffer("schwindel: der schläger wackelt, tasten vertauscht"), new StringBuffer("verrückte bälle: die bälle schlagen haken"),
			new StringBuffer("schneller schläger: er bewegt sich schneller"), new StringBuffer("langsamer schläger: er bewegt sich langsamer"),
			new StringBuffer("eingefroren: der schläger zittert und steht still"), new StringBuffer("ohne bogen: der bogen fehlt eine weile"),
			new StringBuffer("rutschiger schläger: er gleitet nach dem loslassen weiter"), new StringBuffer("+1 stern: fünf sterne geben einen extraball"),
			new StringBuffer("+2 sterne: fünf sterne geben einen extraball"), new StringBuffer("-1 stern: du verlierst einen stern"),
			new StringBuffer("-2 sterne: du verlierst zwei sterne"), new StringBuffer("-4 sterne: du verlierst vier sterne"),
			new StringBuffer("laser: feuer schießt einen laser"), new StringBuffer("blaster: feuer schießt eine salve"),
			new StringBuffer("nadel: feuer schießt eine dünne nadel"), new StringBuffer("rakete: feuer schießt eine rakete, die in vier teile zerplatzt"),
			new StringBuffer("kanone: feuer schießt eine kanonenkugel"), new StringBuffer("mörser: bälle, die den bogen berühren, tragen eine bombe"),
			new StringBuffer("supermörser: die bombe fliegt durch harte steine"), new StringBuffer("kurze arme: bogen breiter und näher"),
			new StringBuffer("lange arme: bogen schmaler und weiter vorn"), new StringBuffer("kleiner schläger: der schläger wird schmaler"),
			new StringBuffer("großer schläger: der schläger wird breiter"), new StringBuffer("flacherer bogen: bälle prallen gerader ab"),
			new StringBuffer("runderer bogen: bälle prallen weiter zur seite ab"), new StringBuffer("flachster bogen: die kleinste krümmung"),
			new StringBuffer("rundester bogen: die größte krümmung"), new StringBuffer("gerader bogen: gar keine krümmung"),
			new StringBuffer("kleine bälle: die bälle schrumpfen"), new StringBuffer("große bälle: die bälle wachsen"),
			new StringBuffer("feuerbälle: die bälle treffen doppelt so hart"), new StringBuffer("dreifachball: ein ball teilt sich in drei"),
			new StringBuffer("langsame bälle: die bälle werden langsamer"), new StringBuffer("schnelle bälle: die bälle werden schneller"),
			new StringBuffer("geisterball: ein geist folgt einem deiner bälle"), new StringBuffer("schild: fünf steine schützen deinen rand"),
			new StringBuffer("fangen: der bogen hält den ball, feuer lässt los"), new StringBuffer("kein fangen: der bogen hält keine bälle mehr"),
			new StringBuffer("teleport: der schläger springt auf die andere seite"), new StringBuffer("extraball: ein ball mehr"),
			new StringBuffer("spiegel: das spielfeld wird gespiegelt") },
		// Italiano
		{ new StringBuffer("racchetta ubriaca: barcolla e i tasti si invertono"), new StringBuffer("palle pazze: le palle deviano a caso"),
			new StringBuffer("racchetta veloce: si muove più in fretta"), new StringBuffer("racchetta lenta: si muove più piano"),
			new StringBuffer("racchetta gelata: trema e non si muove"), new StringBuffer("senza arco: l'arco sparisce per un po'"),
			new StringBuffer("racchetta scivolosa: scivola anche se lasci il tasto"), new StringBuffer("+1 stella: cinque stelle danno una palla in più"),
			new StringBuffer("+2 stelle: cinque stelle danno una palla in più"), new StringBuffer("-1 stella: perdi una stella"),
			new StringBuffer("-2 stelle: perdi due stelle"), new StringBuffer("-4 stelle: perdi quattro stelle"),
			new StringBuffer("laser: fuoco spara un laser"), new StringBuffer("blaster: fuoco spara una raffica"),
			new StringBuffer("ago: fuoco spara un ago sottile"), new StringBuffer("razzo: fuoco spara un razzo che esplode in quattro"),
			new StringBuffer("cannone: fuoco spara una palla di cannone"), new StringBuffer("mortaio: le palle che toccano l'arco portano una bomba"),
			new StringBuffer("supermortaio: la bomba attraversa i blocchi duri"), new StringBuffer("braccia corte: arco più largo e più vicino"),
			new StringBuffer("braccia lunghe: arco più stretto e più lontano"), new StringBuffer("racchetta piccola: la racchetta si stringe"),
			new StringBuffer("racchetta grande: la racchetta si allarga"), new StringBuffer("arco più piatto: le palle rimbalzano più dritte"),
			new StringBuffer("arco più curvo: le palle rimbalzano più larghe"), new StringBuffer("arco piattissimo: la curva minima"),
			new StringBuffer("arco curvissimo: la curva massima"), new StringBuffer("arco dritto: nessuna curva"),
			new StringBuffer("palle piccole: le palle si rimpiccioliscono"), new StringBuffer("palle grandi: le palle crescono"),
			new StringBuffer("palle di fuoco: le palle colpiscono il doppio"), new StringBuffer("palla tripla: una palla si divide in tre"),
			new StringBuffer("palle lente: le palle rallentano"), new StringBuffer("palle veloci: le palle accelerano"),
			new StringBuffer("palla fantasma: un fantasma segue una tua palla"), new StringBuffer("scudo: cinque blocchi proteggono il tuo bordo"),
			new StringBuffer("presa: l'arco trattiene la palla, fuoco la lancia"), new StringBuffer("niente presa: l'arco non trattiene più le palle"),
			new StringBuffer("teletrasporto: la racchetta salta dall'altra parte"), new StringBuffer("palla extra: una palla in più"),
			new StringBuffer("specchio: lo schermo si capovolge") }
	};

	/** New high score: title, prompt, key hints, soft keys (save, delete the letter) and the label before the score. */
	public static final StringBuffer[] titleTexts = {
		new StringBuffer("new high score!"), new StringBuffer("¡nuevo récord!"), new StringBuffer("nouveau record!"), new StringBuffer("neuer rekord!"), new StringBuffer("nuovo record!")
	};

	/**
	 * Indexed by language, like titleTexts, hintTexts, confirmTexts, cancelTexts and scoreTexts.
	 * All of these are read with the same language number, so each must keep exactly five entries
	 * in the common language order.
	 */
	public static final StringBuffer[] promptTexts = {
		new StringBuffer("enter your name"), new StringBuffer("escribe tu nombre"), new StringBuffer("entrez votre nom"), new StringBuffer("gib deinen namen ein"), new StringBuffer("inserisci il nome")
	};

	/**
	 * Each entry joins two hints in one buffer: the first says up and down pick the letter, the
	 * second says left and right move the position. No entry contains a line break. The Spanish
	 * and Italian entries shorten left and right to "izq./der." and "sx/dx".
	 */
	public static final StringBuffer[] hintTexts = {
		new StringBuffer("up/down: pick letter left/right: move"), new StringBuffer("arriba/abajo: letra izq./der.: mover"), new StringBuffer("haut/bas: lettre gauche/droite: bouger"),
		new StringBuffer("auf/ab: buchstabe links/rechts: stelle"), new StringBuffer("su/giù: lettera sx/dx: sposta")
	};

	/**
	 * Four of the five languages use the same word "ok", but each is its own buffer, so changing
	 * one language's entry does not reach the others.
	 */
	public static final StringBuffer[] confirmTexts = {
		new StringBuffer("ok"), new StringBuffer("aceptar"), new StringBuffer("ok"), new StringBuffer("ok"), new StringBuffer("ok")
	};

	/**
	 * The Italian entry "cancella" is also the first word of settingsItems[4][3], "cancella
	 * record". The two are separate buffers, so they change independently.
	 */
	public static final StringBuffer[] cancelTexts = {
		new StringBuffer("delete"), new StringBuffer("borrar"), new StringBuffer("effacer"), new StringBuffer("löschen"), new StringBuffer("cancella")
	};

	/** Followed by the score number. */
	public static final StringBuffer[] scoreTexts = {
		new StringBuffer("score "), new StringBuffer("puntos "), new StringBuffer("score "), new StringBuffer("punkte "), new StringBuffer("punti ")
	};
}
