package app;

/** Texts of the language, confirmation, congratulations and credits screens; [language] is GameSettings.language (0 English, 1 Español, 2 Français, 3 Deutsch, 4 Italiano). */
public final class Fixed {
	/** The five languages, each named in its own language (language screen). */
	public static final StringBuffer[] languageNames = {
		new StringBuffer("english"), new StringBuffer("español"), new StringBuffer("français"), new StringBuffer("deutsch"), new StringBuffer("italiano")
	};

	/** Left soft key: picks the language, answers yes to a question. */
	public static final StringBuffer[] buttonLabels = {
		new StringBuffer("yes"), new StringBuffer("sí"), new StringBuffer("oui"), new StringBuffer("ja"), new StringBuffer("sì")
	};

	/** Right soft key: answers no. */
	public static final StringBuffer[] secondaryLabels = {
		new StringBuffer("no"), new StringBuffer("no"), new StringBuffer("non"), new StringBuffer("nein"), new StringBuffer("no")
	};

	/** The one button of the notice (question 5). */
	public static final StringBuffer[][] okLabels = {
		{ new StringBuffer("ok") },
		{ new StringBuffer("aceptar") },
		{ new StringBuffer("ok") },
		{ new StringBuffer("ok") },
		{ new StringBuffer("ok") }
	};

	/** Questions: reset high scores, sound, new game and random level over the saved game, quit; a notice. */
	public static final StringBuffer[][] optionLabels = {
		// English
		{ new StringBuffer("delete all high scores?"), new StringBuffer("turn the sound on?"),
			new StringBuffer("start a new game? your saved game will be lost."),
			new StringBuffer("play a random level? your saved game will be lost."),
			new StringBuffer("quit the game?"), new StringBuffer("finish a level to unlock the next one.") },
		// Español
		{ new StringBuffer("¿borrar todas las puntuaciones?"), new StringBuffer("¿activar el sonido?"),
			new StringBuffer("¿empezar una partida nueva? se perderá la partida guardada."),
			new StringBuffer("¿jugar un nivel al azar? se perderá la partida guardada."),
			new StringBuffer("¿salir del juego?"), new StringBuffer("completa un nivel para desbloquear el siguiente.") },
		// Français
		{ new StringBuffer("effacer tous les records?"), new StringBuffer("activer le son?"),
			new StringBuffer("commencer une nouvelle partie? la partie sauvegardée sera perdue."),
			new StringBuffer("jouer un niveau au hasard? la partie sauvegardée sera perdue."),
			new StringBuffer("quitter le jeu?"), new StringBuffer("terminez un niveau pour débloquer le suivant.") },
		// Deutsch
		{ new StringBuffer("alle rekorde löschen?"), new StringBuffer("ton einschalten?"),
			new StringBuffer("neues spiel starten? der gespeicherte spielstand geht verloren."),
			new StringBuffer("zufälliges level spielen? der gespeicherte spielstand geht verloren."),
			new StringBuffer("spiel beenden?"), new StringBuffer("schaffe ein level, um das nächste freizuschalten.") },
		// Italiano
		{ new StringBuffer("cancellare tutti i record?"), new StringBuffer("attivare l'audio?"),
			new StringBuffer("iniziare una nuova partita? la partita salvata andrà persa."),
			new StringBuffer("giocare un livello a caso? la partita salvata andrà persa."),
			new StringBuffer("uscire dal gioco?"), new StringBuffer("completa un livello per sbloccare il successivo.") }
	};

	/** Title of the congratulations screen. */
	public static final StringBuffer[] highscoreTitles = {
		new StringBuffer("congratulations!"), new StringBuffer("¡enhorabuena!"), new StringBuffer("félicitations!"),
		new StringBuffer("glückwunsch!"), new StringBuffer("congratulazioni!")
	};

	/** Congratulations: all 30 levels done. */
	public static final StringBuffer[] scoresOffLabels = {
		new StringBuffer("you have completed all 30 levels of breakquest!"),
		new StringBuffer("¡has completado los 30 niveles de breakquest!"),
		new StringBuffer("vous avez terminé les 30 niveaux de breakquest!"),
		new StringBuffer("du hast alle 30 level von breakquest geschafft!"),
		new StringBuffer("hai completato tutti i 30 livelli di breakquest!")
	};

	/** Congratulations: every unlocked level done in the random series. */
	public static final StringBuffer[] scoresOnLabels = {
		new StringBuffer("you have cleared every unlocked level in random order!"),
		new StringBuffer("¡has superado todos los niveles desbloqueados al azar!"),
		new StringBuffer("vous avez terminé tous les niveaux débloqués au hasard!"),
		new StringBuffer("du hast alle freigeschalteten level in zufälliger reihenfolge geschafft!"),
		new StringBuffer("hai completato tutti i livelli sbloccati in ordine casuale!")
	};

	/** Left soft key of the congratulations screen. */
	public static final StringBuffer[] continueLabels = {
		new StringBuffer("continue"), new StringBuffer("continuar"), new StringBuffer("continuer"), new StringBuffer("weiter"), new StringBuffer("continua")
	};

	/** Credits: two heading lines, six roles each followed by who did it, a closing line. */
	public static final StringBuffer[][] creditLines = {
		// English
		{ new StringBuffer("breakquest"), new StringBuffer("a breakout game"),
			new StringBuffer("game design"), new StringBuffer("the breakquest team"),
			new StringBuffer("programming"), new StringBuffer("the breakquest team"),
			new StringBuffer("graphics"), new StringBuffer("the breakquest team"),
			new StringBuffer("music and sound"), new StringBuffer("the breakquest team"),
			new StringBuffer("level design"), new StringBuffer("the breakquest team"),
			new StringBuffer("testing"), new StringBuffer("the breakquest team"),
			new StringBuffer("thanks for playing!") },
		// Español
		{ new StringBuffer("breakquest"), new StringBuffer("un juego de ladrillos"),
			new StringBuffer("diseño del juego"), new StringBuffer("el equipo breakquest"),
			new StringBuffer("programación"), new StringBuffer("el equipo breakquest"),
			new StringBuffer("gráficos"), new StringBuffer("el equipo breakquest"),
			new StringBuffer("música y sonido"), new StringBuffer("el equipo breakquest"),
			new StringBuffer("diseño de niveles"), new StringBuffer("el equipo breakquest"),
			new StringBuffer("pruebas"), new StringBuffer("el equipo breakquest"),
			new StringBuffer("¡gracias por jugar!") },
		// Français
		{ new StringBuffer("breakquest"), new StringBuffer("un casse-briques"),
			new StringBuffer("conception"), new StringBuffer("l'équipe breakquest"),
			new StringBuffer("programmation"), new StringBuffer("l'équipe breakquest"),
			new StringBuffer("graphismes"), new StringBuffer("l'équipe breakquest"),
			new StringBuffer("musique et son"), new StringBuffer("l'équipe breakquest"),
			new StringBuffer("niveaux"), new StringBuffer("l'équipe breakquest"),
			new StringBuffer("tests"), new StringBuffer("l'équipe breakquest"),
			new StringBuffer("merci d'avoir joué!") },
		// Deutsch
		{ new StringBuffer("breakquest"), new StringBuffer("ein breakout-spiel"),
			new StringBuffer("spieldesign"), new StringBuffer("das breakquest-team"),
			new StringBuffer("programmierung"), new StringBuffer("das breakquest-team"),
			new StringBuffer("grafik"), new StringBuffer("das breakquest-team"),
			new StringBuffer("musik und sound"), new StringBuffer("das breakquest-team"),
			new StringBuffer("leveldesign"), new StringBuffer("das breakquest-team"),
			new StringBuffer("tests"), new StringBuffer("das breakquest-team"),
			new StringBuffer("danke fürs spielen!") },
		// Italiano
		{ new StringBuffer("breakquest"), new StringBuffer("un gioco breakout"),
			new StringBuffer("game design"), new StringBuffer("il team breakquest"),
			new StringBuffer("programmazione"), new StringBuffer("il team breakquest"),
			new StringBuffer("grafica"), new StringBuffer("il team breakquest"),
			new StringBuffer("musica e suoni"), new StringBuffer("il team breakquest"),
			new StringBuffer("livelli"), new StringBuffer("il team breakquest"),
			new StringBuffer("collaudo"), new StringBuffer("il team breakquest"),
			new StringBuffer("grazie per aver giocato!") }
	};
}
