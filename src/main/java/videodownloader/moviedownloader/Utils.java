package videodownloader.moviedownloader;

import android.webkit.MimeTypeMap;

public class Utils {

    //estensione del file del link, col punto e senza query; ".mp4" se il nome non ne ha
    public static String getFileExtension(String link) {
        String nome = link.substring(link.lastIndexOf("/") + 1);
        if (nome.contains("?"))
            nome = nome.substring(0, nome.indexOf("?"));
        return nome.contains(".") ? nome.substring(nome.lastIndexOf(".")) : ".mp4";
    }

    //caratteri che un nome di file non può contenere diventano neutri ("/" lo toglie il chiamante)
    public static String normalizzaStringaPerDownload(String nome) {
        return nome.replaceAll("[\\\\:*?\"<>|]", "_");
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
